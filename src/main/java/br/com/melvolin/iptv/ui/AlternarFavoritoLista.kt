/*
 * Toggles a list channel's favorite on the server off the main thread, applies the returned flag
 * to the favorite ids and list, and reports failures as a list error.
 */
package br.com.melvolin.iptv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import br.com.melvolin.iptv.data.Canal
import br.com.melvolin.iptv.data.MenuFiltro
import br.com.melvolin.iptv.data.SiteApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun alternarFavoritoLista(
    canal: Canal,
    idsFavorito: MutableState<Set<Int>>,
    busca: MutableState<String>,
    menus: MutableState<List<MenuFiltro>>,
    menuIndice: MutableIntState,
    canais: MutableState<List<Canal>>,
    erroLista: MutableState<String?>,
    logado: MutableState<Boolean>,
) {
    try {
        val marcado = withContext(Dispatchers.IO) { SiteApi.alternarFavorito(canal.id) }
        idsFavorito.value = if (marcado) idsFavorito.value + canal.id else idsFavorito.value - canal.id
        // With the "favorito" filter active, unmarking removes the channel from the list instead
        // of just clearing its flag.
        canais.value = if (!marcado && filtroAtual(busca, menus, menuIndice).tipo == "favorito") {
            canais.value.filterNot { it.id == canal.id }
        } else {
            canais.value.map { if (it.id == canal.id) it.copy(favorito = marcado) else it }
        }
    } catch (falha: Exception) {
        erroLista.value = falha.message
        // A message containing "Entre na conta" marks the user logged out; a null message leaves
        // that flag alone.
        if (falha.message?.contains("Entre na conta") == true) {
            logado.value = false
        }
    }
}
