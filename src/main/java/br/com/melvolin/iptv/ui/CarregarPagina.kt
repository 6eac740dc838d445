package br.com.melvolin.iptv.ui

import androidx.compose.runtime.MutableState

import br.com.melvolin.iptv.data.Canal
import br.com.melvolin.iptv.data.MenuFiltro
import br.com.melvolin.iptv.data.PaginaCanais
import br.com.melvolin.iptv.data.SiteApi

/**
 * Carrega a próxima página do menu ativo.
 * Menus com usaOffset paginam por deslocamento (tamanho atual); os demais por cursor (último id).
 */
suspend fun carregarPagina(
    filtro: MenuFiltro,
    reset: Boolean,
    texto: String,
    canais: MutableState<List<Canal>>
): PaginaCanais =
    SiteApi.listar(
        filtro,
        if (reset || canais.value.isEmpty() || filtro.usaOffset || texto.isNotEmpty()) {
            // Any search text forces cursor 0, even without reset.
            0
        } else {
            // last() throws on an empty list; the isEmpty check above prevents that.
            canais.value.last().id
        },
        if (reset || !filtro.usaOffset) 0 else canais.value.size,
        texto
    )
