/*
 * Checked exception that keeps the HTTP status, title, detail and errors map, with
 * Lombok-generated getters for each.
 */
package com.zaltano.exception;

import lombok.Getter;

import java.util.Map;

/**
 * Erro devolvido pela API Zaltano / Consulta Tributos (HTTP status >= 400).
 */
@Getter
public class SaneamentoApiException extends Exception {

    private final int status;
    private final String title;
    private final String detail;
    private final Map<String, Object> errors;

    public SaneamentoApiException(int status, String title, String detail, Map<String, Object> errors) {
        // Only status, title and detail go into the message, and a null title or detail shows as
        // the text null.
        super("Erro na API Zaltano: status=" + status + ", title=" + title + ", detail=" + detail);
        this.status = status;
        this.title = title;
        this.detail = detail;
        this.errors = errors;
    }
}
