/*
 * Checks that typing in the search field narrows the menus and reloads the list, and that a reply
 * to an older search never replaces the list of a newer one.
 */
package br.com.melvolin.iptv

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BuscaTest : AppTeste() {
    /**
     * onNode fails unless exactly one text field is on screen, which here is the search field.
     */
    private val campo get() = regra.onNode(hasSetTextAction())

    @Test
    fun buscaEstreitaOsMenusERecarregaALista() {
        entrarNaLista()
        // Nenhum menu tem "Dark": ficam todos, e a busca acha uma linha que a primeira página não tinha.
        campo.performTextInput("Dark")
        esperar("Catálogo · 1 canais")
        menuAtual("Tudo")
        regra.onNode(hasText("Séries") and hasClickAction()).assertExists() // a linha de Dark
        campo.performTextClearance()
        campo.performTextInput("Fil")
        esperar("Catálogo · 2 canais")
        menuAtual("Filmes")
        regra.onNodeWithText("Matrix").assertExists()
        // With the menus narrowed to Filmes alone, the forward arrow must be disabled.
        regra.onNode(hasText("›") and hasClickAction()).assertIsNotEnabled()
        campo.performTextClearance()
        esperar("Catálogo · 4 canais")
        menuAtual("Tudo")
    }

    @Test
    fun respostaDeUmaBuscaAntigaNaoTrocaALista() {
        // The stub holds back any search for "Dark" until soltar is counted down.
        stub.buscaRetida = "Dark"
        entrarNaLista()
        campo.performTextInput("Dark")
        regra.mainClock.advanceTimeBy(400) // a carga de "Dark" parte e fica retida no stub
        campo.performTextClearance()
        campo.performTextInput("Fil")
        esperar("Catálogo · 2 canais")
        stub.soltar.countDown()
        // Waits up to 2 s for Matrix to vanish. The wait timing out, which throws, is the passing
        // outcome, because the list must keep the results for "Fil".
        val trocou = runCatching { regra.waitUntil(2_000) { regra.onAllNodes(hasText("Matrix")).fetchSemanticsNodes().isEmpty() } }
        assertFalse("a resposta de \"Dark\" trocou a lista de \"Fil\"", trocou.isSuccess)
    }
}
