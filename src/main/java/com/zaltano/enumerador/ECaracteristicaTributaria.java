package com.zaltano.enumerador;

import com.fasterxml.jackson.annotation.JsonValue;
import lombok.AllArgsConstructor;

/**
 * Característica tributária do perfil (perfil.caracTrib).
 * Serializado em JSON pelo código numérico, que é o que a API recebe.
 */
@AllArgsConstructor
public enum ECaracteristicaTributaria {
    INDUSTRIAL(0),
    DISTRIBUIDOR(1),
    ATACADISTA(2),
    VAREJISTA(3),
    PRODUTOR_RURAL_PJ(4),
    PRODUTOR_RURAL_PF(6),
    PJ_NAO_CONTRIBUINTE(7),
    PF_NAO_CONTRIBUINTE(8);

    @JsonValue
    private final int codigo;

    public static ECaracteristicaTributaria fromInt(int codigo) {
        for (ECaracteristicaTributaria e : values()) {
            if (e.codigo == codigo) return e;
        }
        throw new IllegalArgumentException("Característica tributária inválida: " + codigo);
    }
}
