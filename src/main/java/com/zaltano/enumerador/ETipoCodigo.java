package com.zaltano.enumerador;

import com.fasterxml.jackson.annotation.JsonValue;
import lombok.AllArgsConstructor;

/**
 * Tipo do código do produto (produto.tipo): código de barras (EAN/GTIN) ou código interno.
 * Serializado em JSON pelo código numérico, que é o que a API recebe.
 */
@AllArgsConstructor
public enum ETipoCodigo {
    EAN(0),
    CODIGO_INTERNO(1);

    @JsonValue
    private final int codigo;

    public static ETipoCodigo fromInt(int codigo) {
        for (ETipoCodigo e : values()) {
            if (e.codigo == codigo) return e;
        }
        throw new IllegalArgumentException("Tipo de código inválido: " + codigo);
    }
}
