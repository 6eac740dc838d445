/*
 * Toggles the open channel's favorite mark on the server, off the main thread, then applies the
 * returned flag to the favorite id set, the open channel and the list.
 */
package br.com.melvolin.iptv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import br.com.melvolin.iptv.data.Canal
import br.com.melvolin.iptv.data.MenuFiltro
import br.com.melvolin.iptv.data.SiteApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun alternarFavoritoAberto(
    atual: Canal,
    idsFavorito: MutableState<Set<Int>>,
    canalAberto: MutableState<Canal?>,
    busca: MutableState<String>,
    menus: MutableState<List<MenuFiltro>>,
    menuIndice: MutableIntState,
    canais: MutableState<List<Canal>>,
) {
    // Any failure is swallowed and leaves all state unchanged.
    try {
        val marcado = withContext(Dispatchers.IO) { SiteApi.alternarFavorito(atual.id) }
        idsFavorito.value = if (marcado) idsFavorito.value + atual.id else idsFavorito.value - atual.id
        canalAberto.value = atual.copy(favorito = marcado)
        // Under a "favorito" filter an unmarked channel leaves the list; otherwise only its flag
        // changes.
        canais.value = if (!marcado && filtroAtual(busca, menus, menuIndice).tipo == "favorito") {
            canais.value.filterNot { it.id == atual.id }
        } else {
            canais.value.map { if (it.id == atual.id) it.copy(favorito = marcado) else it }
        }
    } catch (_: Exception) {
    }
}
