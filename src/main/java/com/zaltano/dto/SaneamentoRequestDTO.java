/*
 * Gathers emitter, profile and product DTOs and turns them into a RootEnvio, converting each part
 * with its own conversion method.
 */
package com.zaltano.dto;

import com.zaltano.model.RootEnvio;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.stream.Collectors;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaneamentoRequestDTO {
    private EmitDTO emit;
    private PerfilDTO perfil;
    private List<ProdutoDTO> produtos;

    // Método para converter o DTO no corpo de envio do SaneamentoGrades
    public RootEnvio toRootEnvio() {
        RootEnvio r = new RootEnvio();
        // A null emit or perfil becomes null on RootEnvio. A null produtos list is never set,
        // while a non-null one is mapped item by item in its original order.
        r.setEmit(emit != null ? emit.toEmit() : null);
        r.setPerfil(perfil != null ? perfil.toPerfil() : null);
        if (produtos != null)
            r.setProdutos(produtos.stream().map(ProdutoDTO::toProduto).collect(Collectors.toList()));
        return r;
    }
}
