package br.com.melvolin.iptv.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Atualização automática do próprio APK. O servidor publica um .json com a
 * última versão; se o versionCode remoto for maior que o instalado, o app
 * baixa o .apk e abre o instalador do Android.
 */
object Atualizador {
    /** O feed de versão; a propriedade de sistema iptv.versao aponta para outro endereço. */
    private val ENDERECO: String get() = System.getProperty("iptv.versao") ?: "https://iptv.example/mobile/versao.json"

    /** versionCode do app instalado. */
    fun codigoLocal(contexto: Context): Int {
        val pacote = contexto.packageManager.getPackageInfo(contexto.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // On API 28+ the long code is cut to Int, which drops any major version kept in its
            // upper 32 bits.
            pacote.longVersionCode.toInt() else @Suppress("DEPRECATION") pacote.versionCode
    }

    /** null se o servidor falhar ou a resposta não trouxer versão e APK válidos. */
    fun consultar(): VersaoRemota? {
        // The timestamp makes every request URL unique, so a cache can't serve an old versao.json.
        val conexao = (URL("$ENDERECO?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection)
        // connectTimeout não limita a leitura; sem readTimeout, um servidor que
        // conecta mas não responde deixaria a thread esperando indefinidamente.
        conexao.requestMethod = "GET"
        conexao.connectTimeout = 15_000
        conexao.readTimeout = 15_000
        conexao.setRequestProperty("Accept", "application/json")
        conexao.setRequestProperty("Cache-Control", "no-cache")
        conexao.setRequestProperty("User-Agent", "AADDFenix")
        try {
            // Any status outside 200..299 gives null, the same as an unreadable body.
            if (conexao.responseCode !in 200..299) return null
            val texto = conexao.inputStream.bufferedReader().readText()
            val json = JSONObject(texto)
            val codigo = json.optInt("versionCode")
            val apk = json.optString("apk")
            // optInt returns 0 when versionCode is missing or not a number, so codigo < 1 rejects
            // it. A blank versionName falls back to the code as text.
            if (codigo < 1 || apk.isBlank()) return null
            return VersaoRemota(codigo, json.optString("versionName").ifBlank { codigo.toString() }, apk)
        } catch (_: Exception) {
            return null
        } finally {
            conexao.disconnect()
        }
    }

    /**
     * Only a strictly higher remote code counts, so an equal or lower one never triggers a
     * downgrade.
     */
    fun precisaAtualizar(contexto: Context, remota: VersaoRemota): Boolean =
        remota.codigo > codigoLocal(contexto)

    /**
     * Baixa o APK no cache interno. Chama [aoProgresso] com 0..100 quando o
     * servidor informa o tamanho; em todo caso chama com 100 ao terminar.
     */
    fun baixar(contexto: Context, url: String, aoProgresso: (Int) -> Unit): File {
        // The name is fixed, so each download replaces the previous file in the cache.
        val destino = File(contexto.cacheDir, "AADDFenix.apk")
        if (destino.exists()) destino.delete()

        val conexao = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 120_000
            setRequestProperty("User-Agent", "AADDFenix")
        }
        try {
            if (conexao.responseCode !in 200..299) throw IOException("Não foi possível baixar a atualização.")
            // contentLengthLong is -1 when no length is sent. Clamping it to 0 turns off the
            // partial progress calls.
            val total = conexao.contentLengthLong.coerceAtLeast(0L)
            var lido = 0L
            conexao.inputStream.use { entrada ->
                destino.outputStream().use { saida ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val n = entrada.read(buffer)
                        if (n <= 0) break
                        saida.write(buffer, 0, n)
                        lido += n
                        // Example: 4 MB read of 16 MB gives 25. The clamp keeps it at 100 if the
                        // server sends more bytes than it announced.
                        if (total > 0) aoProgresso(((lido * 100) / total).toInt().coerceIn(0, 100))
                    }
                }
            }
            // Anything under 1000 bytes is rejected as too small to be an APK.
            if (destino.length() < 1_000L) throw IOException("Arquivo de atualização inválido.")
            // Só aceita um APK do próprio app: assim o instalador do Android
            // exige a mesma assinatura do app já instalado.
            val pacote = contexto.packageManager.getPackageArchiveInfo(destino.path, 0)
            // This also rejects a file Android can't parse, because getPackageArchiveInfo then
            // returns null.
            if (pacote?.packageName != contexto.packageName) {
                destino.delete()
                throw IOException("Arquivo de atualização inválido.")
            }
            aoProgresso(100)
            return destino
        } finally {
            conexao.disconnect()
        }
    }

    fun instalar(contexto: Context, arquivo: File) {
        // Android 8+ exige permissão para instalar de fontes desconhecidas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !contexto.packageManager.canRequestPackageInstalls()
        ) {
            val ajuste = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${contexto.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            contexto.startActivity(ajuste)
            // Nothing is installed here. instalar must be called again once the permission is
            // granted.
            return
        }
        // The authority has to match a FileProvider declared for this package that can reach
        // cacheDir.
        val uri = FileProvider.getUriForFile(contexto, "${contexto.packageName}.fileprovider", arquivo)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK allows starting the installer from a non-Activity context. The read grant
            // lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        contexto.startActivity(intent)
    }
}
