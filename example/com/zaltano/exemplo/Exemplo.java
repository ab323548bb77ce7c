/*
 * Drives a SaneamentoFacade, built from the first two arguments, through a fixed sequence of calls
 * and prints each result to standard output. Every call gets the CNPJ and SENHA arguments as its
 * first two parameters. The hits from buscarPorDescricao feed the final removerDevolvidos call, so
 * the search must run before it.
 */
package com.zaltano.exemplo;

import com.zaltano.dto.CadClienteDTO;
import com.zaltano.dto.ProdutoDTO;
import com.zaltano.dto.ProdutoDescricaoDTO;
import com.zaltano.model.ProdutoConsultado;
import com.zaltano.util.SaneamentoFacade;

import java.util.Collections;
import java.util.List;

/**
 * Runs each job of the library once through SaneamentoFacade and prints what comes back.
 * Usage: Exemplo AUTHBASE APIBASE CNPJ SENHA
 */
public class Exemplo {

    public static void main(String[] args) throws Exception {
        // Any argument count other than four prints the usage line and exits with status 2 before
        // a facade is built.
        if (args.length != 4) {
            System.err.println("usage: Exemplo AUTHBASE APIBASE CNPJ SENHA");
            System.exit(2);
        }
        String cnpj = args[2];
        String senha = args[3];
        SaneamentoFacade facade = new SaneamentoFacade(args[0], args[1]);

        // Three products go in one batch, and the third carries an empty NCM string.
        List<ProdutoConsultado> consultados = facade.consultarProdutosPorLista(cnpj, senha, List.of(
                new ProdutoDTO("7891000100103", "", "Açúcar cristal 1kg", "17019900", null),
                new ProdutoDTO("7891000100110", "", "Açúcar refinado 1kg", "17019900", null),
                new ProdutoDTO("7891000100127", "", "Produto sem NCM", "", null)));
        System.out.println("== consultarProdutosPorLista: " + consultados.size() + " linhas");
        for (ProdutoConsultado p : consultados) {
            System.out.println("  grupo=" + p.getGrupoCodigo() + " ncm=" + p.getNcm() + " uf=" + p.getUF() + " cfop=" + p.getCFOP()
                    + " caracTrib=" + p.getCaracTribCodigo() + " ean=" + p.getProdEan() + " descricao=" + p.getDescricao());
        }

        // The CNPJ is passed twice: once with the password and again as the third argument of the
        // search.
        List<ProdutoDescricaoDTO> encontrados = facade.buscarPorDescricao(cnpj, senha, cnpj, "açúcar");
        System.out.println("== buscarPorDescricao: " + encontrados);

        CadClienteDTO cliente = new CadClienteDTO();
        cliente.setCnpjcpf("44555666000177");
        cliente.setRazaosocial("Mercado Exemplo Ltda");
        cliente.setUf("MT");
        cliente.setStatus("ATIVO");
        System.out.println("== cadastrarCliente: " + facade.cadastrarCliente(cnpj, senha, cliente));
        // The status lookup reuses the CNPJ/CPF set on the client just registered, so it runs
        // after cadastrarCliente.
        System.out.println("== getStatusCliente: " + facade.getStatusCliente(cnpj, senha, cliente.getCnpjcpf()));

        System.out.println("== getAlterados: " + facade.getAlterados(cnpj, senha, cnpj, "MT", 1));
        System.out.println("== getHistoricoAcesso: " + facade.getHistoricoAcesso(cnpj, senha, cnpj));

        // With no search hits an empty list is sent. Otherwise only the first hit's String id is
        // sent, and Long.valueOf throws NumberFormatException if that id is null or not numeric.
        List<Long> ids = encontrados.isEmpty() ? Collections.emptyList() : List.of(Long.valueOf(encontrados.get(0).getId()));
        System.out.println("== removerDevolvidos " + ids + ": " + facade.removerDevolvidos(cnpj, senha, cnpj, ids));
    }
}
