/*
 * Base class for the UI tests. Each test gets a fresh SiteStub and launches MainActivity through
 * the Compose rule, and the stub is stopped after the test. The helpers fill in the login form,
 * wait for text to appear, get past the delayed reload that follows login, find the current menu
 * title and scroll to and press the load-more row. Tests call entrar or entrarNaLista first, and
 * the other helpers expect the list screen to be showing.
 */
package br.com.melvolin.iptv

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Rule
import stubs.SiteStub

/** MainActivity contra o stub do site, iniciado antes da activity em cada teste. */
abstract class AppTeste {
    /**
     * This is started while the instance is constructed, which is before the rule launches the
     * activity, so the system properties set by iniciar are already in place when the app reads
     * them.
     */
    val stub = SiteStub().iniciar()

    @get:Rule val regra = createAndroidComposeRule<MainActivity>()

    @After fun pararStub() = stub.parar()

    fun esperar(texto: String, substring: Boolean = false) =
        regra.waitUntil(10_000) { regra.onAllNodes(hasText(texto, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun entrar(email: String = "ana@exemplo.com", senha: String = "fenix123") {
        regra.onNodeWithText("E-mail").performTextInput(email)
        regra.onNodeWithText("Senha").performTextInput(senha)
        regra.onNodeWithText("Entrar").performClick()
    }

    /** Entra e espera a lista assentar: o efeito da busca recarrega o menu 350 ms depois do login. */
    fun entrarNaLista(email: String = "ana@exemplo.com", senha: String = "fenix123", primeiro: String = "Catálogo · 4 canais") {
        entrar(email, senha)
        esperar(primeiro)
        // Advancing the test clock past the 350 ms delay makes the reload fire, and the second
        // wait then sees the list after that reload.
        regra.mainClock.advanceTimeBy(400)
        esperar(primeiro)
    }

    /** O título do menu escolhido (as linhas, que também citam o menu, são clicáveis). */
    fun menuAtual(titulo: String) = regra.onNode(hasText(titulo) and !hasClickAction()).assertExists()

    fun carregarMais() {
        regra.waitUntil(10_000) { runCatching { regra.onNode(hasScrollAction()).performScrollToNode(hasText("Carregar mais")) }.isSuccess }
        regra.onNodeWithText("Carregar mais").performClick()
    }
}
