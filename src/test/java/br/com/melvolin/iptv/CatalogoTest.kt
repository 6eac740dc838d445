/*
 * Checks paging of the channel list. The Tudo menu fetches later pages by the last id, and a
 * country menu fetches them by offset. A closed session, whether hit while loading more or while
 * toggling a favourite, returns the app to login.
 */
package br.com.melvolin.iptv

import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CatalogoTest : AppTeste() {
    @Test
    fun tudoPaginaPeloUltimoIdAteNaoHaverMais() {
        entrarNaLista()
        regra.onNodeWithText("Globo Rio").assertExists()
        // The stub serves 4 channels a page, so each press adds 4 (from 4 to 8, 12 and 16). The
        // stub then reports no more pages and the row goes away.
        for (total in listOf(8, 12, 16)) {
            carregarMais()
            esperar("Catálogo · $total canais")
        }
        regra.onNodeWithText("Carregar mais").assertDoesNotExist()
        // O coração vem do conjunto de favoritos também nas páginas seguintes (Matrix está na terceira).
        regra.onNode(hasScrollAction()).performScrollToNode(hasText("Matrix"))
        regra.onNode(hasText("Matrix") and hasClickAction()).onChildren().filterToOne(hasText("♥")).assertExists()
    }

    @Test
    fun paisPaginaPeloDeslocamento() {
        entrarNaLista()
        // Two forward presses pass Favorito and land on Brasil, whose rows include Globo Rio. One
        // more page brings the total to 5.
        for (linha in listOf("Favoritos · 2", "Globo Rio")) {
            regra.onNodeWithText("›").performClick()
            esperar(linha)
        }
        carregarMais()
        esperar("Catálogo · 5 canais")
        regra.onNodeWithText("Carregar mais").assertDoesNotExist()
    }

    @Test
    fun sessaoEncerradaVoltaAoLogin() {
        entrarNaLista()
        stub.encerrarSessoes()
        carregarMais()
        esperar("Entre com a mesma conta do site.")
    }

    @Test
    fun sessaoEncerradaAoMarcarFavoritoVoltaAoLogin() {
        entrarNaLista()
        stub.encerrarSessoes()
        regra.onAllNodesWithText("♡")[0].performClick()
        esperar("Entre com a mesma conta do site.")
    }
}
