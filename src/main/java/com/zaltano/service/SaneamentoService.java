/*
 * Wraps a ZaltanoClient to run the saneamento workflow: log in, send product batches, and turn the
 * raw JSON reply into product DTOs or flattened ProdutoConsultado rows. Two separate pieces of
 * state gate the calls. The token from login guards enviarSaneamento through ensureToken. The
 * stored login credentials are passed to every EnviaRecebeDados operation and to client
 * registration, and each of those throws IllegalStateException when no CNPJ is stored. Login, or
 * the token constructor plus setLastLoginCredentials, must therefore come first. Reply parsing
 * accepts several JSON shapes, tries typed conversion before reading named fields by hand, and
 * runs descriptions through DescriptionSanitizer.
 */
package com.zaltano.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.zaltano.client.ZaltanoClient;
import com.zaltano.dto.CadClienteDTO;
import com.zaltano.dto.ProdutoDescricaoDTO;
import com.zaltano.dto.ProdutoResponseDTO;
import com.zaltano.dto.SaneamentoRequestDTO;
import com.zaltano.dto.SaneamentoResponseDTO;
import com.zaltano.dto.TokenAPIDTO;
import com.zaltano.exception.SaneamentoApiException;
import com.zaltano.model.LoginRequest;
import com.zaltano.model.ProdutoConsultado;
import com.zaltano.model.RootEnvio;
import com.zaltano.util.DescriptionSanitizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serviço de alto nível para operações de saneamento.
 */
public class SaneamentoService {

    private static final Logger log = LoggerFactory.getLogger(SaneamentoService.class);
    /**
     * Upper bound of products per batch. Within this class only enviarEValidar checks it,
     * rejecting for example 301 products before any request is made; enviarSaneamento and
     * enviarEObterConsultados pass any size through.
     */
    public static final int MAX_PRODUTOS_POR_ENVIO = 300;

    private final ZaltanoClient client;
    /**
     * Shared Jackson mapper that converts Grupos nodes to DTOs, parses JSON embedded in text
     * fields and builds the removal payload; it is configured once in the constructor.
     */
    private final ObjectMapper mapper;
    /**
     * Replaced on every login. ensureToken reads it before each saneamento send, and it is the
     * only state the two-argument constructor can preset.
     */
    private TokenAPIDTO token;
    // store last used login credentials for consult operations
    private LoginRequest lastLoginRequest;

    /**
     * Accepts a token obtained elsewhere so sends can skip login. Stored credentials stay null, so
     * the EnviaRecebeDados operations still need setLastLoginCredentials or login.
     */
    public SaneamentoService(ZaltanoClient client, TokenAPIDTO token) {
        this.client = client;
        this.token = token;
        this.mapper = new ObjectMapper();
        // JavaTimeModule is registered explicitly so java.time fields in the DTOs map;
        // findAndRegisterModules then adds any other Jackson modules discoverable on the
        // classpath.
        this.mapper.registerModule(new JavaTimeModule());
        this.mapper.findAndRegisterModules();
    }

    public SaneamentoService(ZaltanoClient client) {
        // Leaves the token null, so enviarSaneamento throws IllegalStateException until a login
        // succeeds.
        this(client, null);
    }

    /**
     * Trims CNPJ and password in place on the caller's object before sending, so later consults
     * reuse the trimmed values. The returned token is stored even when it is null, which makes
     * later sends fail in ensureToken rather than reuse an older token.
     */
    public TokenAPIDTO login(LoginRequest request) throws IOException, SaneamentoApiException {
        if (request == null) throw new IllegalArgumentException("request cannot be null");
        if (request.getCnpj() != null) request.setCnpj(request.getCnpj().trim());
        if (request.getSenha() != null) request.setSenha(request.getSenha().trim());
        log.info("[SANEAMENTO] Efetuando login cnpj={}", request.getCnpj());
        TokenAPIDTO t = client.loginV3(request);
        // Credentials are saved as a new LoginRequest built from the trimmed values only after
        // loginV3 returns. An exception from the client therefore leaves both the token and the
        // stored credentials unchanged.
        this.token = t;
        // persist last login request for later EnviaRecebeDados consults
        this.lastLoginRequest = new LoginRequest(request.getCnpj(), request.getSenha());
        // Only a masked form reaches the log; maskToken decides how much of the token is kept.
        log.info("[SANEAMENTO] Token recebido: {}", (t != null && t.getToken() != null) ? maskToken(t) : "null");
        return t;
    }

    /**
     * Define explicitamente as últimas credenciais de login a serem usadas pelo serviço
     * (por exemplo quando o chamador faz login através do client diretamente).
     */
    public void setLastLoginCredentials(LoginRequest creds) {
        // A null argument clears the stored credentials, after which every EnviaRecebeDados-based
        // method and cadastrarCliente throw IllegalStateException.
        if (creds == null) {
            this.lastLoginRequest = null;
            return;
        }
        // Applies the same trimming as login to the caller's object, then copies the values into a
        // fresh LoginRequest so the stored instance is not the one the caller holds.
        if (creds.getCnpj() != null) creds.setCnpj(creds.getCnpj().trim());
        if (creds.getSenha() != null) creds.setSenha(creds.getSenha().trim());
        this.lastLoginRequest = new LoginRequest(creds.getCnpj(), creds.getSenha());
    }

    public SaneamentoResponseDTO enviarSaneamento(SaneamentoRequestDTO requestDTO) throws IOException, SaneamentoApiException {
        if (requestDTO == null) throw new IllegalArgumentException("request cannot be null");
        // Converts the request DTO to the wire model and delegates to the RootEnvio overload,
        // which performs the token check.
        RootEnvio root = requestDTO.toRootEnvio();
        return enviarSaneamento(root);
    }

    public SaneamentoResponseDTO enviarSaneamento(RootEnvio request) throws IOException, SaneamentoApiException {
        // Fails fast when no non-empty token is set, before anything is logged or sent.
        ensureToken();
        // A null request or null product list logs a count of 0 and is still forwarded to the
        // client. The stored credentials are passed along too and are null if only a token was
        // supplied.
        log.info("[SANEAMENTO] Enviando SaneamentoGrades - produtosCount={}", (request != null && request.getProdutos() != null) ? request.getProdutos().size() : 0);
        return client.enviarSaneamentoV3(token, request, this.lastLoginRequest);
    }

    public List<ProdutoResponseDTO> enviarEValidar(SaneamentoRequestDTO requestDTO) throws IOException, SaneamentoApiException {
        if (requestDTO == null) throw new IllegalArgumentException("request cannot be null");
        // A null product list counts as zero, so the limit check passes and the later empty-result
        // warning is skipped.
        int qtdEnvio = requestDTO.getProdutos() == null ? 0 : requestDTO.getProdutos().size();
        if (qtdEnvio > MAX_PRODUTOS_POR_ENVIO) throw new IllegalArgumentException("Máximo de " + MAX_PRODUTOS_POR_ENVIO + " produtos por envio. Enviado: " + qtdEnvio);

        SaneamentoResponseDTO resp = enviarSaneamento(requestDTO);
        List<ProdutoResponseDTO> produtos = extrairProdutos(resp);

        // Tentar extrair bloco Cabecalho (prodRet / prodEnv) usando o JsonNode bruto retornado pela API
        try {
            // Header counters are cross-checked against the raw reply. Mismatches only log
            // warnings and never change the returned list. Any exception while reading the header
            // is caught here, so validation cannot abort the call.
            JsonNode root = resp.getRaw();
            if (root != null && (root.has("Cabecalho") || root.has("cabecalho"))) {
                JsonNode cab = root.has("Cabecalho") ? root.get("Cabecalho") : root.get("cabecalho");
                // prodEnv falls back to produtosRetornados when absent. -1 marks a counter that is
                // missing or not convertible to an int, so the comparisons below skip it. Example:
                // with 300 products sent and a header prodEnv of 298 the first warning fires; with
                // prodRet 5 and 5 parsed products the second stays quiet.
                int prodEnv = cab.has("prodEnv") ? cab.get("prodEnv").asInt(-1) : (cab.has("produtosRetornados") ? cab.get("produtosRetornados").asInt(-1) : -1);
                int prodRet = cab.has("prodRet") ? cab.get("prodRet").asInt(-1) : -1;

                if (prodEnv >= 0 && prodEnv != qtdEnvio) {
                    log.warn("[SANEAMENTO][VALIDACAO] prodEnv (cabecalho)={} difere do enviado={}", prodEnv, qtdEnvio);
                }
                if (prodRet >= 0 && prodRet != produtos.size()) {
                    log.warn("[SANEAMENTO][VALIDACAO] prodRet (cabecalho)={} difere do retornado={}", prodRet, produtos.size());
                }
            }
        } catch (Exception ex) {
            log.warn("[SANEAMENTO][VALIDACAO] não foi possível validar contadores no cabecalho: {}", ex.getMessage());
        }

        // Covers a reply that parsed but yielded no products, such as one lacking both a Grupos
        // array and a produto array.
        if (qtdEnvio > 0 && produtos.isEmpty()) {
            log.warn("[SANEAMENTO][VALIDACAO] Enviados={} produtos mas nenhum produto retornado.", qtdEnvio);
        }

        return produtos;
    }

    /**
     * Reads products from the raw JSON rather than the typed grupos. Grupos is used whenever that
     * key exists, and produto only when it does not, so a Grupos value that is not an array gives
     * an empty result even if a produto array is present. Null response, null raw node or no array
     * return an immutable empty list.
     */
    public List<ProdutoResponseDTO> extrairProdutos(SaneamentoResponseDTO resp) {
        if (resp == null) return Collections.emptyList();
        JsonNode root = resp.getRaw();
        if (root == null) return Collections.emptyList();
        JsonNode grupos = root.has("Grupos") ? root.get("Grupos") : root.has("produto") ? root.get("produto") : null;
        if (grupos == null || !grupos.isArray()) return Collections.emptyList();
        List<ProdutoResponseDTO> lista = new ArrayList<>();
        for (JsonNode g : grupos) {
            try {
                // Typed conversion is tried first, and each converted description is sanitized for
                // output. A failure affects only this element, which then goes through the manual
                // fallback.
                ProdutoResponseDTO p = mapper.convertValue(g, ProdutoResponseDTO.class);
                if (p.getDescricao() != null) p.setDescricao(DescriptionSanitizer.sanitizeForOutput(p.getDescricao()));
                lista.add(p);
            } catch (Exception ex) {
                log.warn("[SANEAMENTO][PARSING] Não foi possível converter Grupo para ProdutoResponseDTO: {}", ex.getMessage());
                // The fallback builds the DTO by hand and accepts both key spellings (codigo or
                // id, nCM or ncm, cEST or cest). It keeps the whole source node under rawGrupo so
                // callers can still reach unmapped data.
                ProdutoResponseDTO p = new ProdutoResponseDTO();
                p.setCodigo(g.has("codigo") ? g.get("codigo").asText(null) : (g.has("id") ? g.get("id").asText(null) : null));
                p.setDescricao(g.has("descricao") ? DescriptionSanitizer.sanitizeForOutput(g.get("descricao").asText(null)) : null);
                p.setNcm(g.has("nCM") ? g.get("nCM").asText(null) : (g.has("ncm") ? g.get("ncm").asText(null) : null));
                p.setCest(g.has("cEST") ? g.get("cEST").asText(null) : (g.has("cest") ? g.get("cest").asText(null) : null));
                // A blank or whitespace-only ean is dropped, leaving prodEan unset instead of a
                // list holding an empty string; a present one becomes a one-element list.
                if (g.has("ean") && !g.get("ean").asText().trim().isEmpty()) {
                    List<String> eans = new ArrayList<>(1);
                    eans.add(g.get("ean").asText());
                    p.setProdEan(eans);
                }
                p.getAdditionalProperties().put("rawGrupo", g);
                lista.add(p);
            }
        }
        return lista;
    }

    /**
     * Mapeia um SaneamentoResponseDTO para lista de ProdutoConsultado (um item por rule/UF/caracTrib/ean).
     * Caso não existam ean, será criado um ProdutoConsultado com prodEan = null.
     */
    public List<ProdutoConsultado> mapToProdutoConsultado(SaneamentoResponseDTO resp) {
        // Builds the cross product group × rule × UF × caracTrib × EAN and stops at the deepest
        // level that has data. A level with nothing below it still emits one row per EAN, so no
        // group disappears. Example: a group with 2 EANs, one rule and 2 UFs, each UF with a CFOP
        // holding 3 caracTrib entries, yields 2 × 2 × 3 = 12 rows.
        if (resp == null) return Collections.emptyList();
        List<SaneamentoResponseDTO.Grupo> grupos = resp.getGrupos();
        if (grupos == null || grupos.isEmpty()) return Collections.emptyList();
        List<ProdutoConsultado> resultado = new ArrayList<>();
    for (SaneamentoResponseDTO.Grupo g : grupos) {
        List<String> eans = g.getProdEan();
        // Substituting a single null makes every loop below run exactly once for a group without
        // EANs, producing rows with prodEan null instead of no rows.
        List<String> effectiveEans = (eans == null || eans.isEmpty()) ? Collections.<String>singletonList(null) : eans;
            List<SaneamentoResponseDTO.Regra> regras = g.getRegras();
            if (regras == null || regras.isEmpty()) {
                // nenhum rule/UF: cria um registro por ean(s) com apenas dados do grupo
                for (String ean : effectiveEans) {
                    ProdutoConsultado p = new ProdutoConsultado();
                    copyGrupoToConsultado(g, p);
                    p.setProdEan(ean);
                    resultado.add(p);
                }
                continue;
            }
            for (SaneamentoResponseDTO.Regra regra : regras) {
                List<SaneamentoResponseDTO.UF> ufs = regra.getUFs();
                if (ufs == null || ufs.isEmpty()) {
                    // rule sem UF: mapeia 1 registro por ean com grupo
                    for (String ean : effectiveEans) {
                        ProdutoConsultado p = new ProdutoConsultado();
                        copyGrupoToConsultado(g, p);
                        p.setProdEan(ean);
                        resultado.add(p);
                    }
                    continue;
                }
                for (SaneamentoResponseDTO.UF uf : ufs) {
                    // The UF is read before the CFOP check so that rows without a CFOP still carry
                    // the state code.
                    String siglaUf = uf.getUF();
                    SaneamentoResponseDTO.CFOP cfopNode = uf.getCfop();
                    if (cfopNode == null) {
                        // sem cfop: mapping 1 por ean com grupo+uf
                        for (String ean : effectiveEans) {
                            ProdutoConsultado p = new ProdutoConsultado();
                            copyGrupoToConsultado(g, p);
                            p.setUF(siglaUf);
                            p.setProdEan(ean);
                            resultado.add(p);
                        }
                        continue;
                    }
                    // The CFOP node's own code is used only when there are no caracTrib entries;
                    // otherwise each row takes its CFOP from its caracTrib.
                    String cFOP = cfopNode.getCFOP();
                    List<SaneamentoResponseDTO.CaracTrib> caracList = cfopNode.getCaracTrib();
                    if (caracList == null || caracList.isEmpty()) {
                        // CFOP sem carac: cria registro por ean com CFOP sem características específicas
                        for (String ean : effectiveEans) {
                            ProdutoConsultado p = new ProdutoConsultado();
                            copyGrupoToConsultado(g, p);
                            p.setUF(siglaUf);
                            p.setCFOP(cFOP);
                            p.setProdEan(ean);
                            resultado.add(p);
                        }
                        continue;
                    }
                    // para cada caracTrib gerar um registro por ean
                    for (SaneamentoResponseDTO.CaracTrib ct : caracList) {
                        for (String ean : effectiveEans) {
                            ProdutoConsultado p = new ProdutoConsultado();
                            // Group fields are copied first and caracTrib values written after. A
                            // field present in both, such as ibs, therefore ends up with the
                            // caracTrib value; reversing the order would let group data overwrite
                            // rule data.
                            copyGrupoToConsultado(g, p);
                            p.setUF(siglaUf);
                            p.setCaracTribCodigo(ct.getCodigo());
                            p.setMunicipio(ct.getMunicipio());
                            p.setFinalidade(ct.getFinalidade());
                            p.setCodRegra(ct.getCodRegra());
                            p.setCodExcecao(ct.getCodExcecao());
                            p.setDtVigIniRegra(ct.getDtVigIni());
                            p.setDtVigFinRegra(ct.getDtVigFin());
                            p.setCFOP(ct.getCFOP());
                            p.setCST(ct.getCST());
                            p.setCSOSN(ct.getCSOSN());
                            // numeric/decimal fields
                            p.setAliqIcmsInterna(ct.getAliqIcmsInterna());
                            p.setAliqIcmsInterestadual(ct.getAliqIcmsInterestadual());
                            p.setReducaoBcIcms(ct.getReducaoBcIcms());
                            p.setReducaoBcIcmsSt(ct.getReducaoBcIcmsSt());
                            p.setRedBcICMsInterestadual(ct.getRedBcICMsInterestadual());
                            p.setAliqIcmsSt(ct.getAliqIcmsSt());
                            p.setIVA(ct.getIVA());
                            p.setIVAAjust(ct.getIVAAjust());
                            p.setFCP(ct.getFCP());
                            p.setCodBenef(ct.getCodBenef());
                            p.setPDifer(ct.getPDifer());
                            p.setPIsencao(ct.getPIsencao());
                            p.setAntecipado(ct.getAntecipado());
                            p.setDesonerado(ct.getDesonerado());
                            p.setPICMSDeson(ct.getPICMSDeson());
                            p.setIsento(ct.getIsento());
                            p.setIndDeduzDeson(ct.getIndDeduzDeson());
                            p.setTpCalcDifal(ct.getTpCalcDifal());
                            p.setDebitoPresumido(ct.getDebitoPresumido());
                            p.setDebitoPresumidoNaoCredenciado(ct.getDebitoPresumidoNaoCredenciado());
                            p.setAmpLegalRegra(ct.getAmpLegal());
                            p.setIbs(ct.getIbs());
                            p.setProdEan(ean);
                            resultado.add(p);
                        }
                    }
                }
            }
        }
        return resultado;
    }

    /**
     * Copies the group-level fields that every row of a group shares, sanitizing the description,
     * and merges the group's extra properties into the row's map. It runs once per emitted row, so
     * the two info logs below repeat for every row of a group.
     */
    private void copyGrupoToConsultado(SaneamentoResponseDTO.Grupo g, ProdutoConsultado p) {
        if (g == null || p == null) return;
        p.setGrupoCodigo(g.getCodigo());
        p.setDescricao(DescriptionSanitizer.sanitizeForOutput(g.getDescricao()));
        p.setNcm(g.getNcm());
        p.setCest(g.getCest());
        p.setDtVigIni(g.getDtVigIni());
        p.setDtVigFin(g.getDtVigFin());
        p.setLista(g.getLista());
        p.setTipo(g.getTipo());
        p.setCodAnp(g.getCodAnp());
        p.setPassivelPMC(g.getPassivelPMC());
        p.setImpostoImportacao(g.getImpostoImportacao());
        p.setCbs(g.getCbs());
        p.setIbs(g.getIbs());
        p.setPisCofins(g.getPisCofins());
        p.setIPI(g.getIPI());
        p.setMensagem(g.getMensagem());
        // Debug explícito para confirmar que os campos CBS/IBS do DTO estão sendo propagados
        log.info("[SANEAMENTO] copyGrupo CBS: cClassTrib={}, descrClassTrib={}",
            g.getCbs() != null ? g.getCbs().getCClassTrib() : "null",
            g.getCbs() != null ? g.getCbs().getDescrcClassTrib() : "null");
        log.info("[SANEAMENTO] copyGrupo IBS: cClassTrib={}, descrClassTrib={}",
            g.getIbs() != null ? g.getIbs().getCClassTrib() : "null",
            g.getIbs() != null ? g.getIbs().getDescrcClassTrib() : "null");
        // Extra properties are merged only when present. putAll overwrites any same-named key
        // already in the row's map.
        if (g.getAdditionalProperties() != null && !g.getAdditionalProperties().isEmpty()) {
            p.getAdditionalProperties().putAll(g.getAdditionalProperties());
        }
    }

    /**
     * Envia o saneamento e retorna a lista de ProdutoConsultado mapeada a partir da resposta.
     */
    public List<ProdutoConsultado> enviarEObterConsultados(SaneamentoRequestDTO requestDTO) throws IOException, SaneamentoApiException {
        // Combines send and mapping, but applies no product limit and no header validation, unlike
        // enviarEValidar.
        if (requestDTO == null) throw new IllegalArgumentException("requestDTO cannot be null");
        SaneamentoResponseDTO resp = enviarSaneamento(requestDTO);
        return mapToProdutoConsultado(resp);
    }

    /**
     * Helper null-safe: retorna lista vazia ao invés de null.
     * Útil em code paths que chamam enviarSaneamento(...) e depois mapeam a resposta.
     */
    public List<ProdutoConsultado> enviarEObterConsultadosFromResponse(SaneamentoResponseDTO resp) {
        // Despite the name, it sends nothing and only maps an existing response. Null input or any
        // mapping exception becomes an empty list, so callers never get null.
        if (resp == null) {
            log.warn("[SANEAMENTO] enviarEObterConsultadosFromResponse recebido resp=null -> retornando lista vazia");
            return Collections.emptyList();
        }
        try {
            List<ProdutoConsultado> consultados = mapToProdutoConsultado(resp);
            return consultados == null ? Collections.emptyList() : consultados;
        } catch (Exception ex) {
            log.error("[SANEAMENTO] Erro ao mapear resp para ProdutoConsultado", ex);
            return Collections.emptyList();
        }
    }

    /**
     * Busca produtos por descrição usando o endpoint EnviaRecebeDados.
     * Usa as últimas credenciais de login armazenadas.
     */
    public List<ProdutoDescricaoDTO> buscarPorDescricao(String businessCnpj, String termoBusca) throws IOException, SaneamentoApiException {
        // Only the search term is null-checked. A null businessCnpj is concatenated as the text
        // "null".
        if (termoBusca == null) throw new IllegalArgumentException("termoBusca cannot be null");
        if (lastLoginRequest == null || lastLoginRequest.getCnpj() == null) {
            throw new IllegalStateException("Credenciais (CNPJ) não disponíveis. Forneça o login.");
        }
        // Sanitizar o termo antes de enviar
        String sanitizedTerm = DescriptionSanitizer.sanitizeForSearch(termoBusca);
        // DADOS: businessCnpj|termo|totalProdutos (totalProdutos fixo em 0)
        String dados = businessCnpj + "|" + sanitizedTerm + "|0";
        // Example: businessCnpj "X" and a term sanitized to "arroz" produce dados "X|arroz|0",
        // sent with operation DESCRPRODUTOS.
        log.info("[SANEAMENTO][BUSCA] buscando termo (sanitized)='{}' com dados='{}'", sanitizedTerm, dados);
        JsonNode respNode = client.enviaRecebeDados(lastLoginRequest, "DESCRPRODUTOS", dados);
        if (respNode == null) {
            log.warn("[SANEAMENTO][BUSCA] resposta nula do EnviaRecebeDados");
            return Collections.emptyList();
        }

        // Tratar schema específico com nó "produto": { produto: [ {id, descricao, ean, ...}, ... ] }
        if (respNode.has("produto") && respNode.get("produto").isArray()) {
            // The produto array schema is handled before the generic extraction. Here every field
            // other than id, descricao and ean is kept in additionalProperties, which the fallback
            // path below does not do.
            List<ProdutoDescricaoDTO> resultados = new ArrayList<>();
            JsonNode produtos = respNode.get("produto");
            for (JsonNode item : produtos) {
                try {
                    ProdutoDescricaoDTO dto = new ProdutoDescricaoDTO();
                    if (item.has("id")) dto.setId(item.get("id").asText(null));
                    if (item.has("descricao")) dto.setDescricao(DescriptionSanitizer.sanitizeForOutput(item.get("descricao").asText(null)));
                    if (item.has("ean")) dto.setEan(item.get("ean").asText(null));

                    // preservar campos adicionais
                    Iterator<Map.Entry<String, JsonNode>> fields = item.fields();
                    while (fields.hasNext()) {
                        Map.Entry<String, JsonNode> f = fields.next();
                        String name = f.getKey();
                        if (!"id".equals(name) && !"descricao".equals(name) && !"ean".equals(name)) {
                            dto.getAdditionalProperties().put(name, f.getValue());
                        }
                    }

                    resultados.add(dto);
                } catch (Exception ex) {
                    // A failing item is logged with its JSON and skipped, so the result can be
                    // shorter than the array.
                    log.warn("[SANEAMENTO][BUSCA] Falha ao mapear item produto: {} item={}", ex.getMessage(), item.toString());
                }
            }
            log.info("[SANEAMENTO][BUSCA] mapeados {} produtos do nó 'produto'", resultados.size());
            return resultados;
        }

        // Any other shape goes through extractCandidateArray. An empty result there logs the raw
        // reply and returns an immutable empty list.
        List<JsonNode> candidates = extractCandidateArray(respNode);
        if (candidates.isEmpty()) {
            log.warn("[SANEAMENTO][BUSCA] Não foram encontrados itens para mapear no JsonNode retornado. Raw: {}", respNode.toString());
            return Collections.emptyList();
        }

        List<ProdutoDescricaoDTO> resultados = new ArrayList<>();
        for (JsonNode item : candidates) {
            try {
                ProdutoDescricaoDTO dto = new ProdutoDescricaoDTO();
                if (item.has("id")) dto.setId(item.get("id").asText(null));
                if (item.has("descricao")) dto.setDescricao(DescriptionSanitizer.sanitizeForOutput(item.get("descricao").asText(null)));
                if (item.has("ean")) dto.setEan(item.get("ean").asText(null));
                // tentativa rápida para campos com nomes ligeiramente diferentes
                if (dto.getId() == null && item.has("codigo")) dto.setId(item.get("codigo").asText(null));
                if (dto.getEan() == null && item.has("prodEan") && item.get("prodEan").isArray() && item.get("prodEan").size() > 0) {
                    dto.setEan(item.get("prodEan").get(0).asText(null));
                }
                resultados.add(dto);
            } catch (Exception ex) {
                log.warn("[SANEAMENTO][BUSCA] Falha ao mapear candidate para ProdutoDescricaoDTO: {} item={}", ex.getMessage(), item.toString());
            }
        }
        // The logged ratio shows how many candidates were skipped because of mapping errors.
        log.info("[SANEAMENTO][BUSCA] itens mapeados com sucesso (fallback): {}/{}", resultados.size(), candidates.size());
        return resultados;
    }

    /**
     * Recupera o histórico de acesso da empresa (via EnviaRecebeDados / HISTORICOACESSO).
     */
    public JsonNode getHistoricoAcesso(String businessCnpj) throws IOException, SaneamentoApiException {
        // Needs stored credentials like the other consult operations. The trimmed login CNPJ is
        // used only for the log line, while the request data is businessCnpj as given.
        if (lastLoginRequest == null || lastLoginRequest.getCnpj() == null) {
            throw new IllegalStateException("Credenciais (CNPJ) não disponíveis. Forneça o login.");
        }
        String cnpj = lastLoginRequest.getCnpj().trim();
        log.info("[SANEAMENTO][HISTORICO] Buscando histórico de acesso para cnpj='{}'", cnpj);
        return client.enviaRecebeDados(lastLoginRequest, "HISTORICOACESSO", businessCnpj);
    }

    /**
     * Remove produtos devolvidos (operação EnviaRecebeDados/REMOVEDEVOLVIDOS).
     * dados (JSON): { "cnpj": "<cnpj>", "produtos": [ { "id": 123 }, ... ] }
     * Caso a lista esteja vazia será enviado id: 0.
     */
    public JsonNode removerDevolvidos(String businessCnpj, List<Long> idsToRemove) throws IOException, SaneamentoApiException {
        if (lastLoginRequest == null || lastLoginRequest.getCnpj() == null) {
            throw new IllegalStateException("Credenciais (CNPJ) não disponíveis. Forneça o login.");
        }
        // Null is treated as an empty list. An empty list sends a single {"id":0} entry instead of
        // an empty array, although the log still reports 0 products. Example: ids [5, 7] give
        // {"cnpj":...,"produtos":[{"id":5},{"id":7}]}.
        if (idsToRemove == null) idsToRemove = new ArrayList<>();
        // Construir JSON manualmente
        ObjectNode rootNode = mapper.createObjectNode();
        rootNode.put("cnpj", businessCnpj);
        ArrayNode produtosArray = mapper.createArrayNode();
        if (idsToRemove.isEmpty()) {
            ObjectNode prodNode = mapper.createObjectNode();
            prodNode.put("id", 0);
            produtosArray.add(prodNode);
        } else {
            for (Long id : idsToRemove) {
                ObjectNode prodNode = mapper.createObjectNode();
                prodNode.put("id", id);
                produtosArray.add(prodNode);
            }
        }
        rootNode.set("produtos", produtosArray);
        String dados;
        // Serialization failures are rethrown as IOException, so callers handle one checked type
        // alongside the client's I/O errors.
        try {
            dados = mapper.writeValueAsString(rootNode);
        } catch (Exception e) {
            throw new IOException("Erro ao serializar dados de remoção", e);
        }
        log.info("[SANEAMENTO][REMOVEDEVOLVIDOS] Removendo {} produtos devolvidos", idsToRemove.size());
        return client.enviaRecebeDados(lastLoginRequest, "REMOVEDEVOLVIDOS", dados);
    }

    /**
     * Retorna produtos alterados para a UF informada (ALTERADOS)
     * dados formato: businessCnpj|UF|Dias
     */
    public JsonNode getAlterados(String businessCnpj, String uf, int dias) throws IOException, SaneamentoApiException {
        if (lastLoginRequest == null || lastLoginRequest.getCnpj() == null) {
            throw new IllegalStateException("Credenciais (CNPJ) não disponíveis. Forneça o login.");
        }
        // Example: uf "SP" and dias 7 give dados "X|SP|7" for operation ALTERADOS. Neither uf nor
        // dias is validated here.
        String dados = businessCnpj + "|" + uf + "|" + dias;
        log.info("[SANEAMENTO][ALTERADOS] Buscando produtos alterados com dados='{}'", dados);
        return client.enviaRecebeDados(lastLoginRequest, "ALTERADOS", dados);
    }

    /**
     * Envia o DTO de cadastro de cliente para a API.
     * Utiliza as credenciais do último login efetuado.
     */
    public JsonNode cadastrarCliente(CadClienteDTO request) throws IOException, SaneamentoApiException {
        // Credentials are checked, but the request itself may be null. It is forwarded as it is,
        // and the log prints "null" for it.
        if (lastLoginRequest == null || lastLoginRequest.getCnpj() == null) {
            throw new IllegalStateException("Credenciais (CNPJ) não disponíveis. Forneça o login.");
        }
        log.info("[SANEAMENTO][CAD_CLIENTE] Cadastrando cliente cnpjcpf='{}'", request != null ? request.getCnpjcpf() : "null");
        return client.cadastrarCliente(lastLoginRequest, request);
    }

    /**
     * Tenta extrair um array de nós JSON candidatos (objetos que representem produtos) do JsonNode retornado.
     * Suporta:
     *  - array de objetos
     *  - objeto com chaves 'd','data' etc. que continham String JSON
     *  - objeto contendo 'Grupos'
     *  - um único objeto
     */
    private List<JsonNode> extractCandidateArray(JsonNode respNode) {
        // Tries shapes in a fixed order and returns at the first match. The order is: a Grupos
        // array, the node itself as an array, JSON text in the first listed field that parses, the
        // node itself if it has product-like keys, and finally a Grupos object as a single item.
        if (respNode == null) return Collections.emptyList();

        // caso: nó específico 'Grupos' -> array de produtos
        if (respNode.has("Grupos") && respNode.get("Grupos").isArray()) {
            List<JsonNode> out = new ArrayList<>();
            respNode.get("Grupos").forEach(out::add);
            return out;
        }

        // caso: o próprio nó é array
        if (respNode.isArray()) {
            List<JsonNode> out = new ArrayList<>();
            respNode.forEach(out::add);
            return out;
        }

        // campos que podem conter string JSON
        String[] candidateFields = new String[] {"d", "data", "Data", "resultado", "Resultado", "result"};
        // Fields are checked in array order. A text field that fails to parse is only logged at
        // debug level, and the next field is tried.
        for (String f : candidateFields) {
            if (respNode.has(f) && respNode.get(f).isTextual()) {
                String inner = respNode.get(f).asText();
                try {
                    JsonNode parsed = mapper.readTree(inner);
                    if (parsed.isArray()) {
                        List<JsonNode> out = new ArrayList<>();
                        parsed.forEach(out::add);
                        return out;
                    }
                    if (parsed.has("Grupos") && parsed.get("Grupos").isArray()) {
                        List<JsonNode> out = new ArrayList<>();
                        parsed.get("Grupos").forEach(out::add);
                        return out;
                    }
                    // A parsed object without a Grupos array, or any parsed scalar, is returned as
                    // one candidate.
                    return Collections.singletonList(parsed);
                } catch (Exception ex) {
                    log.debug("[SANEAMENTO][BUSCA] candidateField '{}' não continha JSON parseável: {}", f, ex.getMessage());
                }
            }
        }

        // se o próprio nó possui campos típicos de produto retornamos o nó
        if (respNode.has("codigo") || respNode.has("descricao") || respNode.has("nCM") || respNode.has("ncm")) {
            return Collections.singletonList(respNode);
        }

        // último recurso: se existir 'Grupos' que seja objeto, tratar como único item
        if (respNode.has("Grupos") && respNode.get("Grupos").isObject()) {
            return Collections.singletonList(respNode.get("Grupos"));
        }

        // nada encontrado -> devolver lista vazia
        return Collections.emptyList();
    }

    private void ensureToken() {
        // An empty token string counts as missing, just like a null token or null holder.
        if (token == null || token.getToken() == null || token.getToken().isEmpty()) {
            throw new IllegalStateException("Token não definido. Chame login(...) antes.");
        }
    }

    private String maskToken(TokenAPIDTO token) {
        if (token == null || token.getToken() == null) return null;
        String t = token.getToken();
        // Tokens of 12 characters or fewer are returned whole; longer ones keep only the first and
        // last six. Example: the 20-character "abcdefghijklmnopqrst" becomes "abcdef...opqrst".
        if (t.length() <= 12) return t;
        return t.substring(0, 6) + "..." + t.substring(t.length() - 6);
    }
}
