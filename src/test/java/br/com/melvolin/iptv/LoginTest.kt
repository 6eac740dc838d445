/*
 * Checks login against the stub. A wrong password shows the site's error and keeps the form
 * usable, and the remember toggle decides whether the e-mail is filled in again after the activity
 * is recreated.
 */
package br.com.melvolin.iptv

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest : AppTeste() {
    @Test
    fun senhaErradaMostraOErroDoSite() {
        entrar(senha = "errada")
        esperar("E-mail ou senha incorretos.")
        regra.onNodeWithText("Entre com a mesma conta do site.").assertExists()
        regra.onNodeWithText("Entrar").assertIsEnabled()
    }

    @Test
    fun lembrarLoginPreencheNoProximoInicio() {
        // onNode requires a single match, so the remember-login switch must be the only toggleable
        // node on the login screen.
        regra.onNode(isToggleable()).performClick()
        entrar()
        esperar("Catálogo · 4 canais")
        regra.activityRule.scenario.recreate()
        regra.onNodeWithText("ana@exemplo.com").assertExists()
        regra.onNodeWithText("Entrar").assertIsEnabled()
    }

    @Test
    fun semLembrarOInicioSeguinteVemEmBranco() {
        entrar()
        esperar("Catálogo · 4 canais")
        regra.activityRule.scenario.recreate()
        regra.onNodeWithText("ana@exemplo.com").assertDoesNotExist()
    }
}
