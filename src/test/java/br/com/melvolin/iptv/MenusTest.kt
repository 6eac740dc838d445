/*
 * Steps through every menu with the forward arrow and checks each menu's title and a text its
 * reload shows. It starts at Tudo, where the back arrow is disabled, and ends at Argentina, where
 * the forward arrow is disabled.
 */
package br.com.melvolin.iptv

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MenusTest : AppTeste() {
    @Test
    fun setasPercorremOsMenusERecarregamCadaUm() {
        entrarNaLista()
        regra.onNode(hasText("‹") and hasClickAction()).assertIsNotEnabled()
        // Each pair is a menu title and a text that its reload must show. The blocked Adultos menu
        // shows a message instead of rows.
        val passos = listOf(
            "Favorito" to "Favoritos · 2", "Brasil" to "Globo Rio", "Portugal" to "RTP 1",
            "Pluto TV" to "Pluto Filmes", "Filmes" to "Duna", "Séries" to "Dark", "Esportes" to "Futebol Ao Vivo",
            "Adultos" to "Este menu está bloqueado.", "Argentina" to "TV Pública",
        )
        for ((titulo, linha) in passos) {
            regra.onNodeWithText("›").performClick()
            menuAtual(titulo)
            esperar(linha)
        }
        regra.onNode(hasText("›") and hasClickAction()).assertIsNotEnabled()
    }
}
