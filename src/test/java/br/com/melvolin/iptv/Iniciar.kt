/*
 * The stub starts in init, before the rule launches the activity. The test waits for idle, walks
 * the unmerged semantics tree collecting every node's Text values, and compresses a capture of the
 * root into the PNG.
 */
package br.com.melvolin.iptv

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.SiteStub
import java.io.File

/**
 * O início do app no seu host, o Robolectric, contra o stub do site e do feed de versão
 * (README: `mvn -q test -Dtest=Iniciar`). Não confere nada: imprime o texto da tela e deixa
 * o PNG dela em target/tela.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Iniciar {
    init { SiteStub().iniciar() }

    @get:Rule val regra = createAndroidComposeRule<MainActivity>()

    @Test
    fun iniciar() {
        regra.waitForIdle()
        // Recurses depth first, so a node's own texts come before its children's and the printout
        // follows the order of the tree.
        fun textos(no: SemanticsNode): List<String> =
            no.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + no.children.flatMap { textos(it) }
        println(textos(regra.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        File("target/tela.png").outputStream().use {
            // For PNG, which is lossless, Android ignores the quality value of 100.
            regra.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
