/*
 * Checks the first screen before login: the app name, the login prompt, and Entrar disabled while
 * the fields are empty.
 */
package br.com.melvolin.iptv

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class InicioTest : AppTeste() {
    @Test
    fun abreNoLogin() {
        regra.onNodeWithText("AADDFenix").assertExists()
        regra.onNodeWithText("Entre com a mesma conta do site.").assertExists()
        regra.onNodeWithText("Entrar").assertIsNotEnabled()
    }
}
