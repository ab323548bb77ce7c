package com.zaltano.enumerador;

import com.fasterxml.jackson.annotation.JsonValue;
import lombok.AllArgsConstructor;

/**
 * Finalidade da operação do perfil (perfil.finalidade).
 * Serializado em JSON pelo código numérico, que é o que a API recebe.
 */
@AllArgsConstructor
public enum EFinalidade {
    REVENDA(0),
    INSUMO(1),
    USO_CONSUMO_ATIVO_IMOBILIZADO(2);

    @JsonValue
    private final int codigo;

    public static EFinalidade fromInt(int codigo) {
        for (EFinalidade e : values()) {
            if (e.codigo == codigo) return e;
        }
        throw new IllegalArgumentException("Finalidade inválida: " + codigo);
    }
}
