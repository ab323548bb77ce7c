/*
 * Maps one product record from a JSON payload into a typed Jackson DTO with nested tax groups:
 * CBS, PIS/COFINS, IPI, a raw "is" node and per-state rules. Jackson binds each annotated field by
 * its exact, case-sensitive JSON key. In every class, keys with no matching field go into that
 * object's additionalProperties map through the any-setter and are written back out as top-level
 * keys by the any-getter, so unknown keys survive a read-then-write round trip.
 * fromSaneamentoResponse passes the raw tree of a SaneamentoResponseDTO to fromRootJson, which
 * converts the first element of "Grupos" and falls back to a partial manual copy if conversion
 * fails.
 */
package com.zaltano.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The all-args constructor takes fields in declaration order, with additionalProperties last, so
 * adding or reordering a field changes its parameter list for every caller.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class ProdutoResponseDTO {

    @JsonProperty("codigo")
    private String codigo;
    @JsonProperty("descricao")
    private String descricao;
    /**
     * Keys are matched exactly as written: "nCM" binds here, but a payload key "ncm" would land in
     * additionalProperties instead.
     */
    @JsonProperty("nCM")
    private String ncm;
    @JsonProperty("cEST")
    private String cest;
    @JsonProperty("dtVigIni")
    private String dtVigIni;
    @JsonProperty("dtVigFin")
    private String dtVigFin;
    @JsonProperty("lista")
    private String lista;
    @JsonProperty("tipo")
    private String tipo;
    @JsonProperty("codAnp")
    private String codAnp;
    @JsonProperty("passivelPMC")
    private String passivelPMC;
    /**
     * A text value that is not a number here makes convertValue throw, which sends fromRootJson to
     * its manual fallback.
     */
    @JsonProperty("impostoImportacao")
    private BigDecimal impostoImportacao;

    @JsonProperty("cbs")
    private Cbs cbs;

    /**
     * Kept as a raw JsonNode, so whatever subtree arrives under "is" is held as is, with no fixed
     * shape to fail on.
     */
    @JsonProperty("is")
    private JsonNode is;

    @JsonProperty("pisCofins")
    private PisCofins pisCofins;

    @JsonProperty("iPI")
    private Ipi ipi;

    /**
     * Capitalized key; the nesting continues Regra to UF to CFOP to CaracTrib to Ibs.
     */
    @JsonProperty("Regras")
    private List<Regra> regras;

    @JsonProperty("prodEan")
    private List<String> prodEan;

    /**
     * Capitalized "Mensagem" at this level, unlike the lowercase "mensagem" inside UF.
     */
    @JsonProperty("Mensagem")
    private String mensagem;
    /**
     * Created eagerly, so the any-setter and the fallback's put work on a fresh object; only a
     * null passed to the all-args constructor would leave it null.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated unknown key overwrites the earlier value, so the last occurrence wins.
        additionalProperties.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy; fromRootJson's fallback writes rawGrupo through this
        // reference.
        return additionalProperties;
    }

    // util: conversão segura a partir de raw JSON dos grupos
    public static ProdutoResponseDTO fromRootJson(JsonNode root) {
        // Null input yields null, so every caller must handle a null result.
        if (root == null) return null;
        // get returns null when root is not an object or lacks the key, and the next check turns
        // that into a null result.
        JsonNode grupos = root.get("Grupos");
        // A missing, non-array or empty "Grupos" all give null rather than an empty DTO.
        if (grupos == null || !grupos.isArray() || grupos.size() == 0) return null;

        // Only index 0 is read: with three groups, the second and third are dropped.
        JsonNode first = grupos.get(0); // mantemos o primeiro grupo

        // Tentativa 1: conversão direta pelo Jackson
        ObjectMapper mapper = new ObjectMapper();
        // A new default ObjectMapper per call; unknown keys reach the any-setters instead of
        // failing, so only type mismatches trigger the catch.
        try {
            // convertValue throws IllegalArgumentException when a value cannot be bound, for
            // example an array under "CFOP" where one object is declared, or text in a BigDecimal
            // field.
            return mapper.convertValue(first, ProdutoResponseDTO.class);
        } catch (Exception ex) {
            // fallback: montar campos básicos manualmente
            ProdutoResponseDTO p = new ProdutoResponseDTO();
            // asText(null) gives null for a JSON null and the text form of scalars, so a numeric
            // codigo 123 becomes "123".
            p.setCodigo(first.has("codigo") ? first.get("codigo").asText(null) : null);
            p.setDescricao(first.has("descricao") ? first.get("descricao").asText(null) : null);
            p.setNcm(first.has("nCM") ? first.get("nCM").asText(null) : null);
            p.setCest(first.has("cEST") ? first.get("cEST").asText(null) : null);
            p.setDtVigIni(first.has("dtVigIni") ? first.get("dtVigIni").asText(null) : null);
            p.setDtVigFin(first.has("dtVigFin") ? first.get("dtVigFin").asText(null) : null);
            // salvar raw grupo para inspeção
            p.getAdditionalProperties().put("rawGrupo", first);
            // Only the six identity fields are filled; every tax group stays null, and the full
            // first group is available under additionalProperties "rawGrupo".
            return p;
        }
    }

    // converte de SaneamentoResponseDTO (usa getRaw())
    public static ProdutoResponseDTO fromSaneamentoResponse(SaneamentoResponseDTO resp) {
        // A null response short-circuits; otherwise the result is exactly what fromRootJson
        // returns for the raw tree, including null.
        if (resp == null) return null;
        return fromRootJson(resp.getRaw());
    }

    // ---------- Classes internas agrupadas ----------
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class Ibs {

        /**
         * Ibs is the IBS block inside each CaracTrib, holding a classification, CST, rates and
         * reductions.
         */
        @JsonProperty("cClassTrib")
        private String cClassTrib;
        @JsonProperty("descrcClassTrib")
        private String descrcClassTrib;
        @JsonProperty("cst")
        private String cst;
        @JsonProperty("descrCST")
        private String descrCST;
        /**
         * State and municipal IBS rates are separate fields, and nothing here combines them.
         */
        @JsonProperty("ibsUF")
        private BigDecimal ibsUF;
        @JsonProperty("ibsMun")
        private BigDecimal ibsMun;
        @JsonProperty("reducaoaliqIBS")
        private BigDecimal reducaoaliqIBS;
        @JsonProperty("reducaoBcIBS")
        private BigDecimal reducaoBcIBS;
        @JsonProperty("ampLegal")
        private String ampLegal;
        @JsonProperty("dtVigIni")
        private String dtVigIni;
        @JsonProperty("dtVigFin")
        private String dtVigFin;
        /**
         * Same catch-all pattern as the outer class: unmatched keys are kept per object.
         */
        private Map<String, Object> additionalProperties = new HashMap<>();

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }
    }

    /**
     * CaracTrib holds one tax characteristic row under a CFOP, with ICMS rates, reductions, flags
     * and a nested Ibs.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class CaracTrib {

        @JsonProperty("codigo")
        private String codigo;
        @JsonProperty("municipio")
        private Integer municipio;
        @JsonProperty("finalidade")
        private String finalidade;
        @JsonProperty("codRegra")
        private String codRegra;
        @JsonProperty("codExcecao")
        private Integer codExcecao;
        @JsonProperty("dtVigIni")
        private String dtVigIni;
        @JsonProperty("dtVigFin")
        private String dtVigFin;
        @JsonProperty("cFOP")
        private String cFOP;
        @JsonProperty("cST")
        private String cST;
        @JsonProperty("cSOSN")
        private String cSOSN;
        @JsonProperty("aliqIcmsInterna")
        private BigDecimal aliqIcmsInterna;
        @JsonProperty("aliqIcmsInterestadual")
        private BigDecimal aliqIcmsInterestadual;
        @JsonProperty("reducaoBcIcms")
        private BigDecimal reducaoBcIcms;
        @JsonProperty("reducaoBcIcmsSt")
        private BigDecimal reducaoBcIcmsSt;
        @JsonProperty("redBcICMsInterestadual")
        private BigDecimal redBcICMsInterestadual;
        @JsonProperty("aliqIcmsSt")
        private BigDecimal aliqIcmsSt;
        @JsonProperty("iVA")
        private BigDecimal iVA;
        @JsonProperty("iVAAjust")
        private BigDecimal iVAAjust;
        @JsonProperty("fCP")
        private BigDecimal fCP;
        @JsonProperty("codBenef")
        private String codBenef;
        @JsonProperty("pDifer")
        private BigDecimal pDifer;
        @JsonProperty("pIsencao")
        private BigDecimal pIsencao;
        @JsonProperty("antecipado")
        private String antecipado;
        @JsonProperty("desonerado")
        private String desonerado;
        @JsonProperty("pICMSDeson")
        private BigDecimal pICMSDeson;
        @JsonProperty("isento")
        private String isento;
        @JsonProperty("indDeduzDeson")
        private String indDeduzDeson;
        @JsonProperty("tpCalcDifal")
        private Integer tpCalcDifal;
        @JsonProperty("debitoPresumido")
        private BigDecimal debitoPresumido;
        @JsonProperty("debitoPresumidoNaoCredenciado")
        private BigDecimal debitoPresumidoNaoCredenciado;
        @JsonProperty("ampLegal")
        private String ampLegal;
        /**
         * Protocolo and Convenio stay raw JsonNode, so any shape under these keys binds without
         * error.
         */
        @JsonProperty("Protocolo")
        private JsonNode protocolo;
        @JsonProperty("Convenio")
        private JsonNode convenio;
        /**
         * Each Pmpf element is kept as a raw node; a non-array value here would fail conversion.
         */
        @JsonProperty("Pmpf")
        private List<JsonNode> pmpf;
        @JsonProperty("regraGeral")
        private String regraGeral;
        /**
         * The key must match exactly as spelled here, or its value goes to additionalProperties.
         */
        @JsonProperty("pSuspensaoImporatcao")
        private Integer pSuspensaoImporatcao;
        @JsonProperty("regimeEspecial")
        private String regimeEspecial;
        /**
         * Nested IBS data for this row, bound with the same key rules as the outer classes.
         */
        @JsonProperty("ibs")
        private Ibs ibs;
        private Map<String, Object> additionalProperties = new HashMap<>();

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }
    }

    /**
     * CFOP is a single object per UF, not a list, and it carries the CaracTrib rows for that CFOP
     * code.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class CFOP {

        @JsonProperty("cFOP")
        private String cFOP;
        /**
         * Capitalized "CaracTrib"; a lowercase key would not bind to this list.
         */
        @JsonProperty("CaracTrib")
        private List<CaracTrib> caracTrib;
        private Map<String, Object> additionalProperties = new HashMap<>();

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }
    }

    /**
     * UF is one state entry in a Regra, linking the state code to its CFOP block and an optional
     * message.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class UF {

        @JsonProperty("uF")
        private String uF;
        /**
         * Declared as one object, so an array under "CFOP" makes the whole direct conversion fail.
         */
        @JsonProperty("CFOP")
        private CFOP cfop;
        @JsonProperty("mensagem")
        private String mensagem;
        private Map<String, Object> additionalProperties = new HashMap<>();

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }
    }

    /**
     * Regra wraps only the list of state entries; any other key in a rule goes to
     * additionalProperties.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class Regra {

        @JsonProperty("uFs")
        private List<UF> uFs;
        private Map<String, Object> additionalProperties = new HashMap<>();

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }
    }

    /**
     * Ipi holds entry and exit CST codes, rate, framing code and the "ex" value for IPI.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class Ipi {

        @JsonProperty("cstEnt")
        private String cstEnt;
        @JsonProperty("cstSai")
        private String cstSai;
        @JsonProperty("aliqipi")
        private BigDecimal aliqipi;
        @JsonProperty("codenq")
        private String codenq;
        @JsonProperty("ex")
        private String ex;
        private Map<String, Object> additionalProperties = new HashMap<>();

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }
    }

    /**
     * PisCofins holds CSTs and rates for both taxes; the reductions are Integer, while the rates
     * are BigDecimal.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class PisCofins {

        @JsonProperty("cstEnt")
        private String cstEnt;
        @JsonProperty("cstSai")
        private String cstSai;
        @JsonProperty("aliqPis")
        private BigDecimal aliqPis;
        @JsonProperty("aliqCofins")
        private BigDecimal aliqCofins;
        @JsonProperty("nri")
        private String nri;
        @JsonProperty("ampLegal")
        private String ampLegal;
        /**
         * Integer reductions, so the value is bound as a whole number rather than a BigDecimal.
         */
        @JsonProperty("redPis")
        private Integer redPis;
        @JsonProperty("redCofins")
        private Integer redCofins;
        private Map<String, Object> additionalProperties = new HashMap<>();

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }
    }

    /**
     * Cbs is the top-level CBS block, shaped like Ibs but with one aliquota instead of state and
     * municipal rates.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class Cbs {

        @JsonProperty("cClassTrib")
        private String cClassTrib;
        @JsonProperty("descrcClassTrib")
        private String descrcClassTrib;
        @JsonProperty("cst")
        private String cst;
        @JsonProperty("descrCST")
        private String descrCST;
        @JsonProperty("aliquota")
        private BigDecimal aliquota;
        @JsonProperty("reducao")
        private BigDecimal reducao;
        @JsonProperty("reducaoBaseCalculo")
        private BigDecimal reducaoBaseCalculo;
        @JsonProperty("ampLegal")
        private String ampLegal;
        @JsonProperty("dtVigIni")
        private String dtVigIni;
        @JsonProperty("dtVigFin")
        private String dtVigFin;
        /**
         * Unmatched CBS keys are kept here and written back out by the any-getter.
         */
        private Map<String, Object> additionalProperties = new HashMap<>();

        @JsonAnySetter
        public void setAdditionalProperty(String name, Object value) {
            additionalProperties.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return additionalProperties;
        }
    }
}
