package br.com.melvolin.iptv.data

import android.content.Context

/**
 * "Lembrar e-mail e senha", guardados numa SharedPreferences própria.
 * Por padrão o app NÃO lembra; só salva se você marcar.
 */
class CredenciaisPrefs(contexto: Context) {
    private val prefs = contexto.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE)

    fun lembrar(): Boolean = prefs.getBoolean(CHAVE_LEMBRAR, false)

    /**
     * When lembrar is off, saved values are ignored even if some remain.
     */
    fun email(): String = if (lembrar()) prefs.getString(CHAVE_EMAIL, "").orEmpty() else ""
    fun senha(): String = if (lembrar()) prefs.getString(CHAVE_SENHA, "").orEmpty() else ""

    /**
     * Se [lembrar] for false, apaga o que havia.
     */
    fun salvarSePedido(email: String, senha: String, lembrar: Boolean) {
        if (lembrar) {
            // The email is trimmed, and the password is stored exactly as typed.
            prefs.edit()
                .putBoolean(CHAVE_LEMBRAR, true)
                .putString(CHAVE_EMAIL, email.trim())
                .putString(CHAVE_SENHA, senha)
                .apply()
        } else {
            limpar()
        }
    }

    fun limpar() {
        // This wipes the whole file, including the lembrar flag, so email() and senha() return
        // empty afterwards.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val ARQUIVO = "iptv_login"
        const val CHAVE_LEMBRAR = "lembrar"
        const val CHAVE_EMAIL = "email"
        const val CHAVE_SENHA = "senha"
    }
}
