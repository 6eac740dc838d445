package br.com.melvolin.iptv

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CatalogoTest : AppTeste() {
    @Test
    fun tudoPaginaPeloUltimoIdAteNaoHaverMais() {
        entrarNaLista()
        regra.onNodeWithText("Globo Rio").assertExists()
        for (total in listOf(8, 12, 16)) {
            carregarMais()
            esperar("Catálogo · $total canais")
        }
        regra.onNodeWithText("Carregar mais").assertDoesNotExist()
    }

    @Test
    fun paisPaginaPeloDeslocamento() {
        entrarNaLista()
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
}
