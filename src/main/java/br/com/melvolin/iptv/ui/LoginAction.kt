package br.com.melvolin.iptv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import br.com.melvolin.iptv.data.Canal
import br.com.melvolin.iptv.data.CredenciaisPrefs
import br.com.melvolin.iptv.data.MenuFiltro

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Faz o login em IO, salva as credenciais se pedido e segue para a carga pós-login.
 * Qualquer falha vai para erroLogin; ocupadoLogin é sempre liberado no fim.
 */
suspend fun loginAction(
    credenciais: CredenciaisPrefs,
    email: String,
    senha: String,
    lembrar: Boolean,
    escopo: CoroutineScope,
    logado: MutableState<Boolean>,
    menus: MutableState<List<MenuFiltro>>,
    idsFavorito: MutableState<Set<Int>>,
    carregandoLista: MutableState<Boolean>,
    erroLista: MutableState<String?>,
    busca: MutableState<String>,
    menuIndice: MutableIntState,
    canais: MutableState<List<Canal>>,
    temMais: MutableState<Boolean>,
    erroLogin: MutableState<String?>,
    ocupadoLogin: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            entrarConta(email, senha)
        }
        // Runs only after entrarConta returns, so a rejected login never stores credentials.
        credenciais.salvarSePedido(email, senha, lembrar)
        // If saving throws, aposLogin is skipped and the error goes to erroLogin.
        aposLogin(escopo, logado, menus, idsFavorito, carregandoLista, erroLista, busca, menuIndice, canais, temMais)
    } catch (e: Exception) {
        // e.message can be null, hence the nullable state.
        erroLogin.value = e.message
    } finally {
        // Cleared on success and on failure alike.
        ocupadoLogin.value = false
    }
}
