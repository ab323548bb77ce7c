/*
 * Sends JSON requests to a set of remote login, saneamento, client-registration and client-status
 * endpoints over HttpURLConnection, and turns the replies into DTOs or Jackson trees. Each public
 * method builds its URL from one of two base addresses, serialises its payload with one shared
 * ObjectMapper, and hands everything to doRequest. doRequest sets the auth headers, logs the
 * request and response with sensitive values masked, and throws SaneamentoApiException for any
 * status of 400 or above. The client stores no token, so callers must pass the TokenAPIDTO
 * returned by loginV3 into enviarSaneamentoV3 themselves.
 */
package com.zaltano.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zaltano.dto.CadClienteDTO;
import com.zaltano.dto.SaneamentoResponseDTO;
import com.zaltano.dto.TokenAPIDTO;
import com.zaltano.exception.SaneamentoApiException;
import com.zaltano.model.LoginRequest;
import com.zaltano.model.RootEnvio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cliente simples para comunicação com a API Zaltano / Consulta Tributos.
 *
 * Responsável por:
 * - Fazer login
 * - Realizar chamadas autenticadas (Bearer token)
 * - Serializar/deserializar JSON com Jackson
 * - Comunicação com os endpoints públicos
 *
 * Registra em log o JSON de requisição e resposta.
 */
public class ZaltanoClient {

    private static final Logger log = LoggerFactory.getLogger(ZaltanoClient.class);

    /**
     * Used only by loginV3, while apiBase serves every other call; the constructor guarantees that
     * neither is null.
     */
    private final String authBase;
    private final String apiBase;
    /**
     * Configured once in the constructor and used both to write request bodies and to read
     * responses. It is also returned by getObjectMapper, so any change made to it affects every
     * later call.
     */
    private final ObjectMapper objectMapper;

    // ---------------------------------------------------------
    // Construtores
    // ---------------------------------------------------------

    /**
     * Construtor padrão com URLs públicas da API Zaltano.
     */
    public ZaltanoClient() {
        // Both bases point at the same host and port; the separate fields let login and data calls
        // be routed to different hosts through the other constructor.
        this("https://consultatributos.com.br:8443", "https://consultatributos.com.br:8443");
    }

    /**
     * Construtor customizado — permite definir URLs específicas.
     */
    public ZaltanoClient(String authBase, String apiBase) {
        // A null base becomes "", so the URL is then just the path (for example
        // "/api/v1/public/CadCliente"), and new URL rejects it with a MalformedURLException, which
        // is an IOException.
        this.authBase = (authBase != null) ? authBase : "";
        this.apiBase = (apiBase != null) ? apiBase : "";

        // Configura ObjectMapper para ser tolerante a maiúsculas/minúsculas nas propriedades
        this.objectMapper = new ObjectMapper();
        // With this setting, property names are matched ignoring case, so "Token" and "token" both
        // fill the same DTO field during typed parsing.
        this.objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        this.objectMapper.registerModule(new JavaTimeModule());
        this.objectMapper.findAndRegisterModules();

        // Não incluir campos nulos
        this.objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    // ---------------------------------------------------------
    // Métodos utilitários internos
    // ---------------------------------------------------------

    /**
     * Mascara o token para ser exibido em logs sem revelar valor completo.
     */
    private String maskToken(TokenAPIDTO token) {
        // Returns null when there is no token, so the request log shows "null" for unauthenticated
        // calls.
        if (token == null || token.getToken() == null) return null;
        String t = token.getToken();
        // Tokens of 12 characters or fewer are hidden entirely. Longer ones keep the first and
        // last six characters, for example "abcdefghijklmnopqrst" becomes "abcdef...opqrst".
        if (t.length() <= 12) return "***";
        return t.substring(0, 6) + "..." + t.substring(t.length() - 6);
    }

    /**
     * Substitui, no próprio nó, valores de campos sensíveis (senha/token) antes de logar.
     */
    private void maskSensitiveFields(JsonNode node) {
        // Changes the tree in place. Callers always pass a tree freshly parsed for logging, so the
        // body string that is actually sent stays unchanged.
        if (node instanceof ObjectNode) {
            ObjectNode obj = (ObjectNode) node;
            // The names are copied before the loop so that values are replaced only after the
            // field-name iteration has finished.
            List<String> names = new ArrayList<>();
            obj.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                // Only fields named exactly "senha" or "token" (ignoring case) are masked, at any
                // depth, and the whole value is replaced, even if it is a nested object. A name
                // such as "accessToken" is not matched.
                if (name.equalsIgnoreCase("senha") || name.equalsIgnoreCase("token")) {
                    obj.put(name, "[SECURE_MASKED_FOR_LOGS]");
                } else {
                    maskSensitiveFields(obj.get(name));
                }
            }
        } else if (node != null && node.isArray()) {
            for (JsonNode child : node) {
                maskSensitiveFields(child);
            }
        }
    }

    /**
     * Garante que a URL não termina com barra final.
     */
    private String ensureNoTrailingSlash(String base) {
        if (base == null) return "";
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    // ---------------------------------------------------------
    // Método principal HTTP (GET, POST, PUT, DELETE)
    // ---------------------------------------------------------

    /**
     * Executa requisição HTTP genérica (JSON).
     */
    private String doRequest(String method,
                             String fullUrl,
                             TokenAPIDTO token,
                             LoginRequest loginCreds,
                             String body)
            throws IOException, SaneamentoApiException {

        // LOG: Inicial
        log.info("[ZALTANO][REQUEST] method={}, url={}, token={}, login={}",
                method,
                fullUrl,
                maskToken(token),
                (loginCreds != null ? loginCreds.getCnpj() : null)
        );

        // A body that is not valid JSON cannot be masked field by field, so it is logged unchanged
        // by the catch below.
        if (body != null && !body.isEmpty()) {
            try {
                JsonNode parsed = objectMapper.readTree(body);
                maskSensitiveFields(parsed);
                String pretty = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(parsed);
                log.info("[ZALTANO][REQUEST JSON]\n{}", pretty);
            } catch (Exception ex) {
                log.info("[ZALTANO][REQUEST RAW] {}", body);
            }
        } else {
            log.info("[ZALTANO][REQUEST BODY] (empty)");
        }

        // The URL is built outside the try, so a malformed address is thrown before any connection
        // exists and skips the IOException log below.
        URL url = new URL(fullUrl);
        HttpURLConnection conn = null;
        InputStream is = null;
        StringBuilder response = new StringBuilder();
        int responseCode = -1;

        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);

            // Autorização via Bearer
            if (token != null && token.getToken() != null && !token.getToken().trim().isEmpty()) {
                String auth = token.getToken().trim();
                if (!auth.toLowerCase().startsWith("bearer ")) {
                    auth = "Bearer " + auth;
                }
                conn.setRequestProperty("Authorization", auth);
            }

            // Autenticação alternativa via headers login/senha
            if (loginCreds != null) {
                // The login/senha headers are added alongside any Bearer header when both are
                // supplied, and each value is trimmed first.
                if (loginCreds.getCnpj() != null)
                    conn.setRequestProperty("login", loginCreds.getCnpj().trim());
                if (loginCreds.getSenha() != null)
                    conn.setRequestProperty("senha", loginCreds.getSenha().trim());
            }

            // Sempre JSON
            conn.setRequestProperty("Content-Type", "application/json");

            // LOG FORMATADO DOS CABECALHOS
            Map<String, List<String>> requestProperties = conn.getRequestProperties();
            log.info("[ZALTANO][REQUEST HEADERS] >>>");
            for (Map.Entry<String, List<String>> entry : requestProperties.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue().toString();
                // Mascarar valores sensíveis
                if (key != null && (key.equalsIgnoreCase("Authorization") || key.equalsIgnoreCase("senha") || key.equalsIgnoreCase("token"))) {
                    value = "[SECURE_MASKED_FOR_LOGS]";
                }
                log.info("  {}: {}", key, value);
            }
            log.info("[ZALTANO][REQUEST HEADERS] <<<");

            // Sets a 15 s limit for connecting and a 15 s limit between reads. These must be set
            // before the output stream or the response code opens the connection.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            // Envio do body
            if (body != null && !body.isEmpty()) {
                // setDoOutput is set only when there is a body, because on HttpURLConnection it
                // turns a GET into a POST. This keeps getStatusCliente, which passes a null body,
                // a real GET.
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes("UTF-8"));
                    os.flush();
                }
            }

            // Executar e capturar resposta
            responseCode = conn.getResponseCode();
            log.info("[ZALTANO][HTTP] Status received: {}", responseCode);

            is = (responseCode < 400) ? conn.getInputStream() : conn.getErrorStream();

            if (is != null) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                    String line;
                    // readLine drops the line breaks and the lines are joined with no separator,
                    // so a multi-line reply becomes one line in responseStr.
                    while ((line = in.readLine()) != null)
                        response.append(line);
                }
            } else {
                log.warn("[ZALTANO] InputStream is null for url={} status={}", fullUrl, responseCode);
            }

        } catch (IOException e) {
            // The exception is logged and rethrown unchanged, and finally still disconnects. In
            // loginV3 this lets the next candidate path be tried.
            log.error("[ZALTANO][ERROR] IOException during HTTP request: {}", e.getMessage(), e);
            throw e;
        } finally {
            if (conn != null) conn.disconnect();
        }

        String responseStr = response.toString();

        // LOG COMPLETO DA RESPOSTA
        // login respondido em texto simples (não objeto JSON): a resposta é o próprio token, logado mascarado
        if (responseCode < 400 && fullUrl.toLowerCase().endsWith("/login")
                && !responseStr.isEmpty() && !responseStr.trim().startsWith("{")) {
            log.info("[ZALTANO][RESPONSE RAW] {}", maskToken(new TokenAPIDTO(responseStr.replace("\"", ""))));
        } else if (responseStr != null && !responseStr.isEmpty()) {
            try {
                JsonNode parsedResp = objectMapper.readTree(responseStr);
                maskSensitiveFields(parsedResp);
                String prettyResp = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(parsedResp);
                log.info("[ZALTANO][RESPONSE JSON]\n{}", prettyResp);
            } catch (Exception ex) {
                log.info("[ZALTANO][RESPONSE RAW] {}", responseStr);
            }
        } else {
            log.info("[ZALTANO][RESPONSE BODY] (empty)");
        }

        log.info("[ZALTANO][RESPONSE] method={}, url={}, status={}, responseLen={}",
                method, fullUrl, responseCode, responseStr.length());

        // Trata erros
        if (responseCode >= 400) {
            String title = "Erro";
            String detail = responseStr;
            Map<String, Object> errors = null;

            try {
                JsonNode node = objectMapper.readTree(responseStr);
                if (node.has("title")) title = node.get("title").asText();
                if (node.has("detail")) detail = node.get("detail").asText();
                if (node.has("errors")) errors = objectMapper.convertValue(node.get("errors"), Map.class);
            } catch (Exception ex) {
                log.warn("[ZALTANO][WARN] Could not parse error body as JSON: {}", responseStr);
            }

            log.error("[ZALTANO][API ERROR] Code={}, Title={}, Detail={}, Errors={}",
                    responseCode, title, detail, errors);

            // The status travels inside the exception, which lets loginV3 tell a 404 apart from
            // other failures.
            throw new SaneamentoApiException(responseCode, title, detail, errors);
        }

        // Any status below 400 returns the body text as read, which may be empty.
        return responseStr;
    }

    // =========================================================
    // MÉTODOS PÚBLICOS — LOGIN, SANEAMENTO, CADASTRO, ETC
    // =========================================================

    /**
     * Realiza login — tenta múltiplas rotas (v3 e alternativas).
     */
    public TokenAPIDTO loginV3(LoginRequest request) throws IOException, SaneamentoApiException {
        // The trimming writes back into the caller's LoginRequest, so the caller sees trimmed
        // values afterwards.
        if (request == null) throw new IllegalArgumentException("request cannot be null");

        // Remove espaços em branco
        if (request.getCnpj() != null) request.setCnpj(request.getCnpj().trim());
        if (request.getSenha() != null) request.setSenha(request.getSenha().trim());

        // Serialised once and reused for every candidate path.
        String body = objectMapper.writeValueAsString(request);

        // Tentativas diferentes de endpoint (fallback)
        String[] candidatePaths = {
                "/saneamento_grades/v3/public/Login",
                "/v3/public/Login",
                "/saneamento_grades/v3/public/login",
                "/v3/public/login"
        };

        Exception lastEx = null;
        // Paths are tried in order: mixed-case "Login" before lower-case, and the
        // saneamento_grades prefix before the bare one. A 404 or an IOException moves on to the
        // next path, and any other API error is thrown at once.
        for (String path : candidatePaths) {
            String fullUrl = ensureNoTrailingSlash(authBase) + path;
            try {
                log.info("[ZALTANO] Trying login at: {}", fullUrl);
                String json = doRequest("POST", fullUrl, null, null, body);

                // parse resposta em TokenAPIDTO
                try {
                    // A body that cannot be read as a TokenAPIDTO, such as plain text, becomes the
                    // token itself with all double quotes removed.
                    return objectMapper.readValue(json, TokenAPIDTO.class);
                } catch (Exception ex) {
                    // fallback se backend devolver texto simples
                    TokenAPIDTO t = new TokenAPIDTO();
                    t.setToken(json.replace("\"", ""));
                    return t;
                }
            } catch (SaneamentoApiException sae) {
                // Se 404, tente próximo endpoint
                if (sae.getStatus() == 404) {
                    log.info("[ZALTANO] endpoint {} returned 404, trying next", path);
                    lastEx = sae;
                    continue;
                } else throw sae;
            } catch (IOException ioe) {
                log.warn("[ZALTANO] IOException when trying {}: {}", path, ioe.getMessage());
                lastEx = ioe;
            }
        }

        // Once every path has failed, the exception from the last attempt is rethrown, whether it
        // was a 404 SaneamentoApiException or an IOException.
        if (lastEx instanceof SaneamentoApiException) throw (SaneamentoApiException) lastEx;
        else if (lastEx instanceof IOException) throw (IOException) lastEx;
        else throw new IOException("Could not perform login: no endpoint responded correctly");
    }

    /**
     * Envia dados de saneamento para a API.
     */
    public SaneamentoResponseDTO enviarSaneamentoV3(TokenAPIDTO token,
                                                   RootEnvio request,
                                                   LoginRequest loginCreds)
            throws IOException, SaneamentoApiException {

        if (request == null)
            throw new IllegalArgumentException("request cannot be null");

        // Because of NON_NULL, null fields of the request are left out of the JSON rather than
        // sent as null.
        String body = objectMapper.writeValueAsString(request);
        String fullUrl = ensureNoTrailingSlash(apiBase)
                + "/api/v3/public/SaneamentoGrades";

        // token and loginCreds may both be null, and then the request carries no auth headers at
        // all.
        String json = doRequest("POST", fullUrl, token, loginCreds, body);

        return parseSaneamentoResponseTyped(json);
    }

    /**
     * Sobrecarga sem loginCreds.
     */
    public SaneamentoResponseDTO enviarSaneamentoV3(TokenAPIDTO token, RootEnvio request)
            throws IOException, SaneamentoApiException {
        return enviarSaneamentoV3(token, request, null);
    }

    /**
     * Endpoint genérico EnviaRecebeDados.
     */
    public JsonNode enviaRecebeDados(LoginRequest loginCreds,
                                     String nomeServico,
                                     String dados)
            throws IOException, SaneamentoApiException {

        if (nomeServico == null)
            throw new IllegalArgumentException("nomeServico cannot be null");
        // A null dados becomes "", so the payload always has both keys, for example nomeServico
        // "X" with dados "".
        if (dados == null)
            dados = "";

        Map<String, String> payload = new HashMap<>();
        payload.put("nomeServico", nomeServico);
        payload.put("dados", dados);

        String body = objectMapper.writeValueAsString(payload);
        String fullUrl = ensureNoTrailingSlash(apiBase)
                + "/api/v1/public/EnviaRecebeDados";

        // This endpoint gets only the login/senha headers and never a Bearer token.
        String json = doRequest("POST", fullUrl, null, loginCreds, body);

        try {
            return objectMapper.readTree(json);
        } catch (Exception ex) {
            // A reply that is not JSON is wrapped as an object with a single "raw" field holding
            // the text, instead of failing.
            return objectMapper.createObjectNode().put("raw", json);
        }
    }

    /**
     * Cadastra cliente.
     */
    public JsonNode cadastrarCliente(LoginRequest loginCreds, CadClienteDTO request)
            throws IOException, SaneamentoApiException {

        if (request == null)
            throw new IllegalArgumentException("request cannot be null");

        String body = objectMapper.writeValueAsString(request);
        String fullUrl = ensureNoTrailingSlash(apiBase)
                + "/api/v1/public/CadCliente";

        String json = doRequest("POST", fullUrl, null, loginCreds, body);

        try {
            return objectMapper.readTree(json);
        } catch (Exception ex) {
            return objectMapper.createObjectNode().put("raw", json);
        }
    }

    /**
     * Consulta status de um cliente.
     */
    public JsonNode getStatusCliente(LoginRequest loginCreds, String cnpjCliente)
            throws IOException, SaneamentoApiException {

        if (cnpjCliente == null || cnpjCliente.trim().isEmpty())
            throw new IllegalArgumentException("cnpjCliente cannot be null or empty");

        // The CNPJ is trimmed and appended as a path segment exactly as given.
        String fullUrl = ensureNoTrailingSlash(apiBase)
                + "/api/v1/public/GetStatusCliente/" + cnpjCliente.trim();

        // Passing a null body keeps the request a GET with no output stream opened.
        String json = doRequest("GET", fullUrl, null, loginCreds, null);

        try {
            return objectMapper.readTree(json);
        } catch (Exception ex) {
            return objectMapper.createObjectNode().put("raw", json);
        }
    }

    // ---------------------------------------------------------
    // Parser de resposta saneamento
    // ---------------------------------------------------------

    /**
     * Tenta parsear a resposta em DTO tipado.
     * Em caso de erro, tenta reconstruir manualmente.
     */
    private SaneamentoResponseDTO parseSaneamentoResponseTyped(String json) throws IOException {

        // LOG do JSON (limitado a 5000 caracteres)
        log.info("[ZALTANO] Response bruto da API (primeiros 5000 chars): {}",
                (json == null ? null : (json.length() > 5000 ? json.substring(0, 5000) + "..." : json)));

        // Filled only on the fallback path, when the typed parse fails.
        SaneamentoResponseDTO resp = new SaneamentoResponseDTO();

        // Primeiro tenta parse direto tipado
        try {
            SaneamentoResponseDTO typed = objectMapper.readValue(json, SaneamentoResponseDTO.class);

            try {
                // Attaches the parsed tree as raw. If that second parse fails, the typed object is
                // still returned without raw.
                typed.setRaw(objectMapper.readTree(json));
            } catch (Exception ignore) { }

            return typed;

        } catch (Exception ex) {
            // fallback: parse manual e fallback para campos adicionais
            log.warn("[ZALTANO] typed parse failed, falling back to partial parsing: {}", ex.getMessage());

            // Reached when the JSON is valid but does not map onto the DTO. Each known section is
            // then converted separately, so one bad section does not lose the others.
            try {
                JsonNode node = objectMapper.readTree(json);
                resp.setRaw(node);

                // fallback: tenta parsear campos mais prováveis
                if (node.has("Cabecalho")) {
                    try {
                        SaneamentoResponseDTO.Cabecalho cab = objectMapper.convertValue(node.get("Cabecalho"), SaneamentoResponseDTO.Cabecalho.class);
                        resp.setCabecalho(cab);
                    } catch (Exception e) {
                        log.debug("[ZALTANO] não conseguiu desserializar Cabecalho tipado: {}", e.getMessage());
                        resp.setAdditionalProperty("Cabecalho", node.get("Cabecalho"));
                    }
                } else if (node.has("cabecalho")) {
                    // variante em minúsculas
                    try {
                        SaneamentoResponseDTO.Cabecalho cab = objectMapper.convertValue(node.get("cabecalho"), SaneamentoResponseDTO.Cabecalho.class);
                        resp.setCabecalho(cab);
                    } catch (Exception e) {
                        resp.setAdditionalProperty("cabecalho", node.get("cabecalho"));
                    }
                }

                // Grupos
                if (node.has("Grupos") && node.get("Grupos").isArray()) {
                    try {
                        List<SaneamentoResponseDTO.Grupo> grupos = objectMapper.convertValue(node.get("Grupos"), new TypeReference<List<SaneamentoResponseDTO.Grupo>>() {});
                        resp.setGrupos(grupos);
                    } catch (Exception e) {
                        log.debug("[ZALTANO] não conseguiu desserializar Grupos tipado: {}", e.getMessage());
                        resp.setAdditionalProperty("Grupos", node.get("Grupos"));
                    }
                } else {
                    // também aceita o campo 'produto' como lista de grupos
                    if (node.has("produto") && node.get("produto").isArray()) {
                        try {
                            List<SaneamentoResponseDTO.Grupo> grupos = objectMapper.convertValue(node.get("produto"), new TypeReference<List<SaneamentoResponseDTO.Grupo>>() {});
                            resp.setGrupos(grupos);
                        } catch (Exception e) {
                            resp.setAdditionalProperty("produto", node.get("produto"));
                        }
                    }
                }

                // These three sections are kept only as raw JSON nodes in the additional
                // properties, with no typed conversion.
                if (node.has("SemRetorno")) {
                    resp.setAdditionalProperty("SemRetorno", node.get("SemRetorno"));
                }

                if (node.has("BaixaSimilaridade")) {
                    resp.setAdditionalProperty("BaixaSimilaridade", node.get("BaixaSimilaridade"));
                }

                if (node.has("Mensagem")) {
                    resp.setAdditionalProperty("Mensagem", node.get("Mensagem"));
                }

            } catch (Exception e2) {
                // último fallback — a resposta não é JSON: sem dados a devolver, falha para o chamador
                log.warn("[ZALTANO] fallback parsing also failed: {}", e2.getMessage());
                // Reached when the text is not JSON at all, or is null, since readTree rejects
                // null. No partial result is returned then.
                throw new IOException("SaneamentoGrades response is not valid JSON: " + e2.getMessage(), e2);
            }

            // The partial result can have a null cabecalho or null grupos when those sections were
            // absent.
            return resp;
        }
    }

    /**
     * Returns the shared instance itself, so reconfiguring it changes every later request body and
     * response parse.
     */
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
