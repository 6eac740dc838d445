/*
 * Checks that the heart marks a favourite on the site and that unmarking it removes the channel
 * from the Favorito menu, and that an account with no favourites shows the empty message.
 */
package br.com.melvolin.iptv

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FavoritosTest : AppTeste() {
    @Test
    fun coracaoMarcaNoSiteEDesmarcarTiraDoMenuFavorito() {
        entrarNaLista()
        regra.onAllNodesWithText("♥").assertCountEquals(1) // SBT
        regra.onAllNodesWithText("♡")[0].performClick() // Globo Rio
        // Waits for the site to confirm the mark, shown as two filled hearts: SBT and Globo Rio.
        regra.waitUntil(10_000) { regra.onAllNodesWithText("♥").fetchSemanticsNodes().size == 2 }
        regra.onNodeWithText("›").performClick()
        esperar("Favoritos · 3")
        regra.onNodeWithText("Globo Rio").assertExists()
        // On the Favorito menu the first filled heart is Globo Rio's, so pressing it unmarks that
        // channel and the count falls back to 2.
        regra.onAllNodesWithText("♥")[0].performClick()
        esperar("Favoritos · 2")
        regra.onNodeWithText("Globo Rio").assertDoesNotExist()
    }

    @Test
    fun contaSemFavoritos() {
        entrarNaLista(email = "bruno@exemplo.com", senha = "senha456")
        regra.onNodeWithText("›").performClick()
        esperar("Nenhum favorito ainda.")
    }
}
