/*
 * Holds one search hit, with Lombok accessors for id, descricao and ean. Jackson's any-setter
 * stores every other JSON property in additionalProperties, and the any-getter writes them back
 * out flat beside the named fields.
 */
package com.zaltano.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

@Data
@NoArgsConstructor
public class ProdutoDescricaoDTO {
    private String id;
    private String descricao;
    private String ean;
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }
}
