/*
 * Shows one of three screens from remembered Compose state: the player when a channel is open, the
 * login screen when nobody is logged in, and otherwise the channel list, with an update overlay
 * drawn on top whenever a newer version was found. Every screen reads and writes the same
 * MutableState holders, which are passed by parameter to the helper functions below. The helpers
 * change that state from coroutines launched in the composition scope. Channel loading always goes
 * through carregar, which checks the carregandoLista flag and cancels the previous load through
 * the file-level cargaAtual job. So a caller that starts a fresh listing clears that flag first,
 * and only the newest load may write the list.
 */
package br.com.melvolin.iptv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import br.com.melvolin.iptv.data.Atualizador
import br.com.melvolin.iptv.data.Canal
import br.com.melvolin.iptv.data.CredenciaisPrefs
import br.com.melvolin.iptv.data.MenuFiltro
import br.com.melvolin.iptv.data.VersaoRemota
import br.com.melvolin.iptv.ui.theme.IptvTema
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Orquestra as telas conforme o estado: login -> (lista <-> player). */
@Composable
fun IptvApp() {
    val contexto = LocalContext.current
    // Built once with the application context and kept across recompositions, so the login fields
    // and loginAction share one preferences object.
    val credenciais = remember { CredenciaisPrefs(contexto.applicationContext) }
    val escopo = rememberCoroutineScope()

    val logado = remember { mutableStateOf(false) }
    val ocupadoLogin = remember { mutableStateOf(false) }
    val erroLogin = remember { mutableStateOf<String?>(null) }

    val canais = remember { mutableStateOf<List<Canal>>(emptyList()) }
    val temMais = remember { mutableStateOf(false) }
    val carregandoLista = remember { mutableStateOf(false) }
    val erroLista = remember { mutableStateOf<String?>(null) }
    val canalAberto = remember { mutableStateOf<Canal?>(null) }

    // These defaults stay until aposLogin gets a non-empty menu list from the server, so menus is
    // never empty, which filtroAtual's first() relies on.
    val menus = remember { mutableStateOf(listOf(MenuFiltro("Tudo", "tudo"), MenuFiltro("Favorito", "favorito"), MenuFiltro("Brasil", "pais", "Brasil"))) }
    // The index points into the visible menus from menusVisiveis, not into menus.value, so the
    // same number can mean a different menu once the search text changes.
    val menuIndice = remember { mutableIntStateOf(0) }
    val busca = remember { mutableStateOf("") }
    // carregar sets each loaded channel's favorito flag from this set, and loading the "favorito"
    // filter replaces the whole set.
    val idsFavorito = remember { mutableStateOf<Set<Int>>(emptySet()) }

    // Estado da atualização OTA automática.
    val versaoNova = remember { mutableStateOf<VersaoRemota?>(null) }
    // baixarArquivo writes the download progress here from the IO thread, and the update overlay
    // reads it.
    val progressoApk = remember { mutableIntStateOf(0) }
    val baixandoApk = remember { mutableStateOf(false) }
    // Stays null until a download finishes; the overlay's arquivoPronto and the install action
    // both depend on it being non-null.
    val apkPronto = remember { mutableStateOf<java.io.File?>(null) }
    val erroApk = remember { mutableStateOf<String?>(null) }

    // Ao abrir o app, consulta a versão remota; se houver nova, baixa em segundo plano
    // (sem exigir login). Se por acaso não houver versão, segue o curso normal.
    LaunchedEffect(Unit) {
        // The Unit key runs the check only once for as long as IptvApp stays in the composition,
        // and the network call runs on the IO dispatcher.
        val remota = withContext(Dispatchers.IO) { consultarVersaoRemota() }
        // A null result means no version information, so the app carries on to login or the list
        // without showing the overlay.
        if (remota != null && Atualizador.precisaAtualizar(contexto, remota)) {
            versaoNova.value = remota
            baixarAtualizacao(
                escopo, baixandoApk, erroApk, progressoApk, contexto, apkPronto, remota
            )
        }
    }

    // Aplica filtro, menu e busca (com atraso de digitação).
    LaunchedEffect(busca.value, logado.value) {
        if (!logado.value) return@LaunchedEffect
        // Each keystroke changes busca.value, which restarts this effect and cancels the pending
        // delay, so a load starts only after 350 ms without typing. The effect also runs when
        // logado turns true, so the reset load it starts cancels any load already running.
        delay(350)
        // The visible menus depend on the search term, so the first visible menu is selected
        // again.
        menuIndice.intValue = 0
        canais.value = emptyList()
        temMais.value = false
        // carregar returns early while this flag is true, so it is cleared here to let the new
        // search start; carregar then cancels the earlier load still running.
        carregandoLista.value = false
        // A reset load replaces the list instead of appending a page.
        carregar(escopo, carregandoLista, erroLista, busca, menus, menuIndice, canais, idsFavorito, temMais, logado, reset = true)
    }

    IptvTema {
        // Caixa raiz.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Surface(
                modifier = Modifier.fillMaxSize(),
            ) {
                val aberto = canalAberto.value
                when {
                    aberto != null -> {
                        // Lista de busca = ordem de navegação dos botões com foco do zapper.
                        val termoZapper = busca.value.trim()
                        // The zapper uses the same filter as the list screen, so previous and next
                        // follow the order the user just saw.
                        val listaZapper = if (termoZapper.isEmpty()) canais.value else
                            canais.value.filter {
                                it.nome.contains(termoZapper, ignoreCase = true) ||
                                    it.menu.contains(termoZapper, ignoreCase = true) ||
                                    it.detalhe.contains(termoZapper, ignoreCase = true)
                            }
                        // Gives -1 when the open channel is not in the filtered list; then both
                        // buttons are off, since -1 is neither > 0 nor in 0 until lastIndex. With
                        // three channels and indice 2, lastIndex is 2, so next is off.
                        val indice = listaZapper.indexOfFirst { it.id == aberto.id }
                        PlayerScreen(
                            canal = aberto,
                            temAnterior = indice > 0,
                            temProximo = indice in 0 until listaZapper.lastIndex,
                            aoVoltar = { canalAberto.value = null },
                            aoAnterior = { if (indice > 0) canalAberto.value = listaZapper[indice - 1] },
                            aoProximo = { if (indice in 0 until listaZapper.lastIndex) canalAberto.value = listaZapper[indice + 1] },
                            aoFavorito = {
                                val atual = canalAberto.value
                                if (atual != null) {
                                    escopo.launch {
                                        // The favourite toggle runs in the composition scope and
                                        // works on the channel open when the button was pressed.
                                        alternarFavoritoAberto(atual, idsFavorito, canalAberto, busca, menus, menuIndice, canais)
                                    }
                                }
                            },
                        )
                    }
                    // The initial email, password and remember values are read from the
                    // preferences each time this branch is composed.
                    !logado.value -> LoginScreen(
                        emailInicial = credenciais.email(),
                        senhaInicial = credenciais.senha(),
                        lembrarInicial = credenciais.lembrar(),
                        ocupado = ocupadoLogin.value,
                        erro = erroLogin.value,
                        aoEntrar = { email, senha, lembrar ->
                            ocupadoLogin.value = true
                            erroLogin.value = null
                            escopo.launch {
                                // ocupadoLogin is already true before this coroutine starts, so
                                // the screen shows itself busy at once.
                                loginAction(credenciais, email, senha, lembrar, escopo, logado, menus, idsFavorito, carregandoLista, erroLista, busca, menuIndice, canais, temMais, erroLogin, ocupadoLogin)
                            }
                        },
                    )
                    else -> {
                        val visiveis = menusVisiveis(busca, menus)
                        // The shown index is clamped to the visible menus; for example, state 4
                        // with two visible menus gives 1. coerceAtLeast(0) keeps the upper bound
                        // from dropping below the lower one, which would make coerceIn throw. The
                        // menu arrows step from this clamped value.
                        val indice = menuIndice.intValue.coerceIn(0, (visiveis.size - 1).coerceAtLeast(0))
                        val termoFiltro = busca.value.trim()
                        // Channels that are already loaded are filtered here, case-insensitively,
                        // on nome, menu and detalhe, so the screen narrows while the debounced
                        // server search is still waiting.
                        val listaTela = if (termoFiltro.isEmpty()) canais.value else
                            canais.value.filter {
                                it.nome.contains(termoFiltro, ignoreCase = true) ||
                                it.menu.contains(termoFiltro, ignoreCase = true) ||
                                it.detalhe.contains(termoFiltro, ignoreCase = true)
                            }
                        ListaCanaisScreen(
                            menus = visiveis,
                            menuIndice = indice,
                            canais = listaTela,
                            temMais = temMais.value,
                            carregando = carregandoLista.value,
                            erro = erroLista.value,
                            busca = busca.value,
                            aoMudarBusca = { busca.value = it },
                            aoMenuAnterior = { escolherMenu(busca, menus, menuIndice, canais, temMais, carregandoLista, escopo, erroLista, idsFavorito, logado, indice - 1) },
                            aoMenuProximo = { escolherMenu(busca, menus, menuIndice, canais, temMais, carregandoLista, escopo, erroLista, idsFavorito, logado, indice + 1) },
                            aoTocarCanal = { canal -> canalAberto.value = canal },
                            aoFavorito = { canal ->
                                escopo.launch { alternarFavoritoLista(canal, idsFavorito, busca, menus, menuIndice, canais, erroLista, logado) }
                            },
                            aoCarregarMais = { carregar(escopo, carregandoLista, erroLista, busca, menus, menuIndice, canais, idsFavorito, temMais, logado, reset = false) },
                        )
                    }
                }
            }

            // Sobreposição de atualização automática (acima de login e listagem).
            versaoNova.value?.let { remota ->
                AtualizacaoTela(
                    versao = remota,
                    progresso = progressoApk.intValue,
                    baixando = baixandoApk.value,
                    arquivoPronto = apkPronto.value != null,
                    erro = erroApk.value,
                    aoBaixar = { baixarAtualizacao(escopo, baixandoApk, erroApk, progressoApk, contexto, apkPronto, remota) },
                    aoInstalar = { apkPronto.value?.let { Atualizador.instalar(contexto, it) } },
                )
            }
        }
    }
}

/** Baixa o APK novo em segundo plano e guarda o File pronto para instalar. */
private fun baixarAtualizacao(
    escopo: CoroutineScope,
    baixandoApk: androidx.compose.runtime.MutableState<Boolean>,
    erroApk: androidx.compose.runtime.MutableState<String?>,
    progressoApk: androidx.compose.runtime.MutableIntState,
    contexto: android.content.Context,
    apkPronto: androidx.compose.runtime.MutableState<java.io.File?>,
    remota: VersaoRemota,
) {
    // Drops the call while a download is running; the finally block below clears the flag again
    // whether the download worked or failed.
    if (baixandoApk.value) return
    baixandoApk.value = true
    erroApk.value = null
    progressoApk.intValue = 0
    escopo.launch {
        try {
            // The download runs on the IO dispatcher, and the returned File is stored only if it
            // succeeds.
            val arquivo = withContext(Dispatchers.IO) { baixarArquivo(contexto, remota, progressoApk) }
            apkPronto.value = arquivo
        } catch (e: Exception) {
            // The exception message is shown in the overlay, with a fixed text when it has none.
            erroApk.value = e.message ?: "Não foi possível baixar a atualização."
        } finally {
            baixandoApk.value = false
        }
    }
}

/**
 * Trimmed, so a term made only of spaces counts as empty everywhere it is used.
 */
private fun termo(busca: androidx.compose.runtime.MutableState<String>) = busca.value.trim()

/** Menu mostrado na tela: todos, ou os que contêm o texto digitado (se houver). */
private fun menusVisiveis(
    busca: androidx.compose.runtime.MutableState<String>,
    menus: androidx.compose.runtime.MutableState<List<MenuFiltro>>,
): List<MenuFiltro> {
    val t = termo(busca)
    // With no search term, every menu is shown.
    if (t.isEmpty()) return menus.value
    val filtrados = menus.value.filter { it.titulo.contains(t, ignoreCase = true) }
    // With the term "bra", only "Brasil" of the defaults stays visible. A term that matches no
    // title shows all menus, so the menu bar is never emptied by the search.
    return filtrados.ifEmpty { menus.value }
}

/** Filtro escolhido = menu visível na posição atual, ou o primeiro menu se a posição não existir. */
internal fun filtroAtual(
    busca: androidx.compose.runtime.MutableState<String>,
    menus: androidx.compose.runtime.MutableState<List<MenuFiltro>>,
    menuIndice: androidx.compose.runtime.MutableIntState,
): MenuFiltro {
    val visiveis = menusVisiveis(busca, menus)
    val i = menuIndice.intValue
    // An index outside the visible menus falls back to the first menu, which needs menus.value to
    // be non-empty.
    return if (i in visiveis.indices) visiveis[i] else menus.value.first()
}

/** A carga da lista em andamento; a próxima que começa a cancela, para que uma resposta antiga não troque a lista. */
private var cargaAtual: Job? = null

/**
 * Loads one page of channels for the current filter and search term. With reset true the page
 * replaces the list; otherwise it is appended. Only one load can run at a time.
 */
private fun carregar(
    escopo: CoroutineScope,
    carregandoLista: androidx.compose.runtime.MutableState<Boolean>,
    erroLista: androidx.compose.runtime.MutableState<String?>,
    busca: androidx.compose.runtime.MutableState<String>,
    menus: androidx.compose.runtime.MutableState<List<MenuFiltro>>,
    menuIndice: androidx.compose.runtime.MutableIntState,
    canais: androidx.compose.runtime.MutableState<List<Canal>>,
    idsFavorito: androidx.compose.runtime.MutableState<Set<Int>>,
    temMais: androidx.compose.runtime.MutableState<Boolean>,
    logado: androidx.compose.runtime.MutableState<Boolean>,
    reset: Boolean,
) {
    // While a load is running, later calls are dropped, such as extra "load more" requests;
    // callers that need a new listing clear the flag first.
    if (carregandoLista.value) return
    carregandoLista.value = true
    erroLista.value = null
    // The filter and term are read before launching, so the page matches the state at call time
    // even if the user keeps typing.
    val filtro = filtroAtual(busca, menus, menuIndice)
    val texto = termo(busca)
    // A superseded load is cancelled so its late response cannot overwrite the newer list.
    cargaAtual?.cancel()
    cargaAtual = escopo.launch {
        try {
            val pagina = withContext(Dispatchers.IO) {
                carregarPagina(filtro, reset, texto, canais)
            }
            // When appending, for example, 50 shown channels plus a page of 50 give 100.
            val recebidos = if (reset) pagina.itens else canais.value + pagina.itens
            // "Favorito" como filtro: os itens já são os favoritos -> atualiza a lista ♥.
            if (filtro.tipo == "favorito") idsFavorito.value = recebidos.map { it.id }.toSet()
            // Each channel is copied with favorito taken from the current set, so the flag is
            // right even for items whose page did not carry it.
            canais.value = recebidos.map { it.copy(favorito = idsFavorito.value.contains(it.id)) }
            temMais.value = pagina.temMais
        } catch (e: Exception) {
            // Cancellation is rethrown, so a replaced load ends without showing an error or
            // clearing the list.
            if (e is CancellationException) throw e
            erroLista.value = e.message ?: "Não foi possível listar os canais."
            if (reset) canais.value = emptyList()
            // An error message containing "Entre na conta" sets logado to false, which sends the
            // user back to the login screen.
            if (e.message?.contains("Entre na conta") == true) logado.value = false
        } finally {
            // A cancelled load leaves the flag to the load that replaced it.
            if (cargaAtual === coroutineContext[Job]) carregandoLista.value = false
        }
    }
}

/** Escolhe o menu na seta do controle (navega entre todos/favoritos/países) e carrega. */
private fun escolherMenu(
    busca: androidx.compose.runtime.MutableState<String>,
    menus: androidx.compose.runtime.MutableState<List<MenuFiltro>>,
    menuIndice: androidx.compose.runtime.MutableIntState,
    canais: androidx.compose.runtime.MutableState<List<Canal>>,
    temMais: androidx.compose.runtime.MutableState<Boolean>,
    carregandoLista: androidx.compose.runtime.MutableState<Boolean>,
    escopo: CoroutineScope,
    erroLista: androidx.compose.runtime.MutableState<String?>,
    idsFavorito: androidx.compose.runtime.MutableState<Set<Int>>,
    logado: androidx.compose.runtime.MutableState<Boolean>,
    indice: Int,
) {
    val visiveis = menusVisiveis(busca, menus)
    // Arrow presses past either end of the visible menus, or onto the menu already selected, do
    // nothing.
    if (indice !in visiveis.indices || indice == menuIndice.intValue) return
    menuIndice.intValue = indice
    canais.value = emptyList()
    temMais.value = false
    // Cleared for the same reason as in the search effect: otherwise a load still in flight would
    // make carregar return without switching menus; carregar cancels that load.
    carregandoLista.value = false
    carregar(escopo, carregandoLista, erroLista, busca, menus, menuIndice, canais, idsFavorito, temMais, logado, reset = true)
}

/** Depois de logar: carrega menus e favoritos, e já mostra a lista. */
internal fun aposLogin(
    escopo: CoroutineScope,
    logado: androidx.compose.runtime.MutableState<Boolean>,
    menus: androidx.compose.runtime.MutableState<List<MenuFiltro>>,
    idsFavorito: androidx.compose.runtime.MutableState<Set<Int>>,
    carregandoLista: androidx.compose.runtime.MutableState<Boolean>,
    erroLista: androidx.compose.runtime.MutableState<String?>,
    busca: androidx.compose.runtime.MutableState<String>,
    menuIndice: androidx.compose.runtime.MutableIntState,
    canais: androidx.compose.runtime.MutableState<List<Canal>>,
    temMais: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Setting this first switches the screen to the list right away and also starts the search
    // effect keyed on logado.
    logado.value = true
    escopo.launch {
        // A failed or empty menu fetch keeps the current menus, which keeps menus.value non-empty;
        // failures are ignored so the list still loads.
        try { withContext(Dispatchers.IO) { carregarMenus() }.let { if (it.isNotEmpty()) menus.value = it } } catch (e: Exception) { }
        // A failed favourites fetch leaves the previous set in place.
        try { withContext(Dispatchers.IO) { carregarFavoritos() }.let { idsFavorito.value = it.map { c -> c.id }.toSet() } } catch (e: Exception) { }
        // The first page loads only after both fetches, so the new menus and favourite flags apply
        // to it.
        carregar(escopo, carregandoLista, erroLista, busca, menus, menuIndice, canais, idsFavorito, temMais, logado, reset = true)
    }
}
