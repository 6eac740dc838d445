/*
 * Downloads the remote version's APK to a File, mirroring download progress into Compose state.
 */
package br.com.melvolin.iptv.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState

import br.com.melvolin.iptv.data.Atualizador
import br.com.melvolin.iptv.data.VersaoRemota

import java.io.File

suspend fun baixarArquivo(
    contexto: Context,
    remota: VersaoRemota,
    progressoApk: MutableIntState
): File {
    // Each progress value the callback reports replaces progressoApk.intValue, so observers see
    // only the latest one.
    return Atualizador.baixar(contexto.applicationContext, remota.apk) { progresso ->
        progressoApk.intValue = progresso
    }
}
