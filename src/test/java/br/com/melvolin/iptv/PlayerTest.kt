/*
 * Checks the full-screen player: opening a channel through the site's proxy, zapping with the
 * arrows, muting, unmarking a favourite and going back to the list. It also checks the messages
 * for a channel with no stream address and for a blocked channel.
 */
package br.com.melvolin.iptv

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlayerTest : AppTeste() {
    private fun botao(texto: String) = regra.onNode(hasText(texto) and hasClickAction())

    @Test
    fun abrePeloProxyZapeiaSilenciaEVolta() {
        entrarNaLista()
        botao("Globo Rio").performClick()
        regra.onRoot().performClick()
        esperar("Globo Rio")
        // The stream must be requested through proxy.php with the channel's id and its url, which
        // shows that the player goes through the proxy.
        regra.waitUntil(10_000) { stub.proxiados.any { it.startsWith("/proxy.php?id=1&url=") } }
        botao("‹").assertIsNotEnabled()
        botao("🔊").performClick()
        botao("›").performClick()
        esperar("SBT")
        // Mute carries over when zapping: after moving to SBT the speaker is still crossed out.
        regra.onNodeWithText("🔇").assertExists()
        botao("♥").performClick()
        esperar("♡")
        botao("›").performClick()
        esperar("Record")
        regra.waitUntil(10_000) { regra.onAllNodes(hasText("Record")).fetchSemanticsNodes().isEmpty() } // o HLS falha e mostra o erro
        botao("Sair da tela cheia").performClick()
        esperar("Catálogo · 4 canais")
        // Back on the list, SBT's heart, unmarked in the player, is empty, so no filled heart
        // remains.
        regra.onNode(hasText("SBT") and hasClickAction()).assertExists()
        regra.onNodeWithText("♥").assertDoesNotExist()
    }

    @Test
    fun canalSemEnderecoEBloqueadoMostramAMensagem() {
        entrarNaLista()
        for (linha in listOf("Favoritos · 2", "Globo Rio", "RTP 1", "Pluto Comédia")) {
            regra.onNodeWithText("›").performClick()
            esperar(linha)
        }
        botao("Pluto Comédia").performClick()
        regra.onRoot().performClick()
        esperar("Este canal não tem endereço de stream.")
        botao("›").performClick()
        esperar("Canal bloqueado.")
        botao("›").assertIsNotEnabled()
        Espresso.pressBack()
        esperar("Pluto Filmes")
    }
}
