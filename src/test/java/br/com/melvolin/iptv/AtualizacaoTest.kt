/*
 * Checks the forced-update flow against the version feed and APK that the stub serves. A newer
 * version blocks the app behind an Instalar button, an APK of another package shows an error with
 * a retry button, and an equal version or a missing feed needs no update.
 */
package br.com.melvolin.iptv

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.melvolin.iptv.data.Atualizador
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class AtualizacaoTest : AppTeste() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** O feed e o APK que o stub serve; o app os consulta ao (re)iniciar. */
    private fun iniciarCom(versao: String, apk: String) {
        stub.versao = File("stubs/dados/$versao")
        stub.apk = File(apk)
        // Recreating the activity makes the app query the feed again, now with the files that were
        // just set.
        regra.activityRule.scenario.recreate()
    }

    @Test
    fun versaoMaiorBaixaEInstalaPeloFileProvider() {
        iniciarCom("versao-nova.json", "target/iptv.ap_")
        esperar("A versão 0.2 (2) está disponível. O app precisa atualizar para continuar.")
        esperar("Instalar")
        regra.onNodeWithText("Instalar").performClick()
        // Without install permission, the first press must open the unknown-sources setting for
        // this package. Granting the permission through the shadow lets the second press open the
        // installer.
        val ajuste = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajuste.action)
        assertEquals("package:br.com.melvolin.iptv", ajuste.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        regra.onNodeWithText("Instalar").performClick()
        val instalador = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        // The installer gets a content URI from the app's FileProvider rather than a file path.
        assertTrue(instalador.dataString, instalador.dataString!!.startsWith("content://br.com.melvolin.iptv.fileprovider/"))
    }

    @Test
    fun arquivoDeOutroPacoteMostraOErro() {
        iniciarCom("versao-nova.json", "stubs/dados/silencio.wav")
        esperar("Arquivo de atualização inválido.")
        regra.onNodeWithText("Tentar de novo").assertExists()
    }

    @Test
    fun versaoIgualOuFeedComFalhaNaoAtualiza() {
        // With the stub's default feed, precisaAtualizar must be false. A feed path that does not
        // exist then makes the stub answer 404, and consultar must give null.
        assertFalse(Atualizador.precisaAtualizar(app, Atualizador.consultar()!!))
        stub.versao = File("stubs/dados/nao-existe.json")
        assertNull(Atualizador.consultar())
    }
}
