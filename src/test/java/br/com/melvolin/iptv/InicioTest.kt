package br.com.melvolin.iptv

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class InicioTest {
    @get:Rule val regra = createAndroidComposeRule<MainActivity>()

    @Test
    fun abreNoLogin() {
        regra.onNodeWithText("AADDFenix").assertExists()
        regra.onNodeWithText("Entre com a mesma conta do site.").assertExists()
        regra.onNodeWithText("Entrar").assertIsNotEnabled()
    }
}
