package com.zaltano.enumerador;

import com.fasterxml.jackson.annotation.JsonValue;
import lombok.AllArgsConstructor;

/**
 * Código de Regime Tributário do emitente (emit.crt).
 * Serializado em JSON pelo código numérico, que é o que a API recebe.
 */
@AllArgsConstructor
public enum ECrt {
    SIMPLES_NACIONAL(1),
    SIMPLES_NACIONAL_EXCESSO_SUBLIMITE(2),
    REGIME_NORMAL(3);

    @JsonValue
    private final int codigo;

    public static ECrt fromInt(int codigo) {
        for (ECrt e : values()) {
            if (e.codigo == codigo) return e;
        }
        throw new IllegalArgumentException("CRT inválido: " + codigo);
    }
}
