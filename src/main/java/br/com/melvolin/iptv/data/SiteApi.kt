/*
 * Talks to a web portal over HTTP with JSON: signing in, building the filter menu, paging channel
 * lists, toggling favorites, finding a channel's stream address and wrapping it in a proxy
 * address. Every request goes through pedir. It sends the header from cookieHeader and passes the
 * response headers to guardarCookie, so later calls carry the session. Cookie state lives in two
 * places that every call shares: the process-wide CookieManager, installed as the default handler
 * when the object initializes, and a hand-kept cookie string that is used when the store yields
 * nothing. Every call except entrar turns status 401 into an IOException asking the user to sign
 * in.
 */
package br.com.melvolin.iptv.data

import java.io.IOException
import java.io.InputStreamReader
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONObject

object SiteApi {
    /** O site; a propriedade de sistema iptv.site aponta para outro endereço (o stub de stubs/). */
    val BASE: String get() = System.getProperty("iptv.site") ?: "https://portal.example"
    /**
     * Page size, sent as limit on every listar request.
     */
    private const val LIMITE = 100
    /**
     * With a null store this uses the default in-memory store, and ACCEPT_ALL accepts cookies from
     * any domain.
     */
    private val gerenciador = CookieManager(null, CookiePolicy.ACCEPT_ALL)
    @Volatile private var cookieManual = ""

    init {
        // As the JVM default handler, HttpURLConnection also records and sends cookies through
        // this same manager that cookieHeader reads.
        CookieHandler.setDefault(gerenciador)
    }

    fun cookieHeader(): String {
        // Nameless and expired cookies are dropped; the store holds cookies for every host, so all
        // of them are joined, e.g. sid=1 and lang=pt give "sid=1; lang=pt".
        val daLoja = gerenciador.cookieStore.cookies
            .filter { it.name.isNotBlank() && !it.hasExpired() }
            .joinToString("; ") { "${it.name}=${it.value}" }
        // The manual string is a fallback only when the store yields nothing.
        return if (daLoja.isNotEmpty()) daLoja else cookieManual
    }

    fun entrar(email: String, senha: String): String {
        val body = JSONObject()
            .put("acao", "entrar")
            .put("email", email.trim().lowercase())
            .put("senha", senha)
        val (codigo, texto) = pedir("$BASE/acesso.php", "POST", body.toString())
        // The body is parsed before the status check so that an error body can supply the message;
        // a body that is not JSON throws JSONException instead of IOException.
        val json = JSONObject(texto)
        if (codigo !in 200..299 || !json.optBoolean("logado", false)) {
            throw IOException(json.optString("erro", "Não foi possível entrar."))
        }
        return json.optString("nome")
    }

    fun listarMenus(): List<MenuFiltro> {
        // Each list goes through jsonLista, so a failed or non-array response adds no entries
        // instead of failing the menu.
        val menus = jsonLista("$BASE/api.php?lista=menus")
        val paises = jsonLista("$BASE/api.php?lista=paises").let { lista ->
            (0 until lista.length()).map { lista.getJSONObject(it).optString("nome") }
        }
        val fixos = listOf("Brasil", "Portugal")
        // The resulting order is Tudo, Favorito, the fixed countries, Pluto TV, the server menus,
        // then the remaining countries.
        val saida = mutableListOf(
            MenuFiltro("Tudo", "tudo"),
            MenuFiltro("Favorito", "favorito"),
        )
        fixos.forEach { nome -> saida += MenuFiltro(nome, "pais", nome) }
        saida += MenuFiltro("Pluto TV", "pluto")
        for (i in 0 until menus.length()) {
            val menu = menus.getJSONObject(i)
            val id = menu.optInt("id")
            val nome = menu.optString("nome")
            // Entries with id <= 0 or a blank name are skipped; the id becomes valor and is later
            // sent as menu_id.
            if (id > 0 && nome.isNotBlank()) saida += MenuFiltro(nome, "menu", id.toString())
        }
        // Countries already added as fixed entries are skipped, e.g. ["Brasil","Chile"] adds only
        // Chile; repeats within the server list are kept.
        paises.filter { it.isNotBlank() && it !in fixos }.forEach {
            saida += MenuFiltro(it, "pais", it)
        }
        return saida
    }

    fun listar(
        filtro: MenuFiltro,
        depoisDe: Int = 0,
        offset: Int = 0,
        busca: String = "",
    ): PaginaCanais {
        // Favorites come from a separate endpoint as a single page, so depoisDe, offset and busca
        // are ignored and tem_mais is false.
        if (filtro.tipo == "favorito") {
            return PaginaCanais(listarFavoritos(), false)
        }
        // Example: country "São Tomé" with offset 100 and no search gives
        // "limit=100&pais=S%C3%A3o+Tom%C3%A9&offset=100".
        val query = buildString {
            append("limit=$LIMITE")
            val termo = busca.trim()
            if (termo.isNotEmpty()) append("&busca=").append(
                URLEncoder.encode(termo, StandardCharsets.UTF_8.name())
            )
            // Country and Pluto lists page by offset; "tudo" and other unknown types use the
            // depois_de cursor, and only when there is no search term; menu lists send neither.
            when (filtro.tipo) {
                "menu" -> append("&menu_id=").append(filtro.valor)
                "pais" -> {
                    append("&pais=")
                        .append(URLEncoder.encode(filtro.valor, StandardCharsets.UTF_8.name()))
                    if (offset > 0) append("&offset=").append(offset)
                }
                "pluto" -> {
                    append("&pluto=1")
                    if (offset > 0) append("&offset=").append(offset)
                }
                else -> if (depoisDe > 0 && termo.isEmpty()) append("&depois_de=").append(depoisDe)
            }
        }
        val (codigo, texto) = pedir("$BASE/api.php?$query", "GET")
        if (codigo == 401) throw IOException("Entre na conta para continuar.")
        if (codigo == 403) throw IOException("Este menu está bloqueado.")
        if (codigo !in 200..299) throw IOException("Não foi possível listar os canais.")
        val json = JSONObject(texto)
        // A missing itens array gives an empty page, and a missing tem_mais gives false.
        val itens = json.optJSONArray("itens") ?: JSONArray()
        // canalDe uses getInt, so a single item without a numeric id throws and loses the whole
        // page.
        val canais = (0 until itens.length()).map { canalDe(itens.getJSONObject(it)) }
        return PaginaCanais(canais, json.optBoolean("tem_mais"))
    }

    private fun jsonLista(endereco: String): JSONArray {
        val (codigo, texto) = pedir(endereco, "GET")
        if (codigo == 401) throw IOException("Entre na conta para continuar.")
        // Any other failure status yields an empty list without an error.
        if (codigo !in 200..299) return JSONArray()
        val corpo = texto.trim()
        return if (corpo.startsWith("[")) JSONArray(corpo) else JSONArray()
    }

    fun listarFavoritos(): List<Canal> {
        val (codigo, texto) = pedir("$BASE/favoritos.php", "GET")
        if (codigo == 401) throw IOException("Entre na conta para continuar.")
        if (codigo !in 200..299) return emptyList()
        val corpo = texto.trim()
        if (!corpo.startsWith("[")) return emptyList()
        val json = JSONArray(corpo)
        // Every item is marked as a favorite because this endpoint returns only favorites.
        return (0 until json.length()).map { canalDe(json.getJSONObject(it), true) }
    }

    fun alternarFavorito(id: Int): Boolean {
        val (codigo, texto) = pedir(
            "$BASE/favoritos.php",
            "POST",
            JSONObject().put("id", id).toString(),
        )
        if (codigo == 401) throw IOException("Entre na conta para continuar.")
        if (codigo !in 200..299) throw IOException("Não foi possível atualizar o favorito.")
        // Returns the state the server reports after the toggle, or false if the key is missing.
        return JSONObject(texto).optBoolean("favorito")
    }

    private fun canalDe(item: JSONObject, favorito: Boolean = false): Canal {
        return Canal(
            id = item.getInt("id"),
            nome = item.optString("nome"),
            menu = item.optString("menu_nome").ifBlank { "Catálogo" },
            detalhe = item.optString("detalhe"),
            favorito = favorito,
        )
    }

    fun urlDoItem(id: Int): String {
        val (codigo, texto) = pedir("$BASE/api.php?id=$id", "GET")
        if (codigo == 401) throw IOException("Entre na conta para continuar.")
        if (codigo == 403) throw IOException("Canal bloqueado.")
        if (codigo !in 200..299) throw IOException("Não foi possível abrir o canal.")
        val url = JSONObject(texto).optString("url")
        if (url.isBlank()) throw IOException("Este canal não tem endereço de stream.")
        return url
    }

    fun enderecoProxy(id: Int, url: String): String {
        val alvo = URLEncoder.encode(url, StandardCharsets.UTF_8.name())
            .replace("+", "%20")
        return "$BASE/proxy.php?id=$id&url=$alvo"
    }

    private fun pedir(
        endereco: String,
        metodo: String,
        corpo: String? = null,
    ): Pair<Int, String> {
        // openConnection does not connect yet; the body write inside apply is what opens the
        // connection and sends the headers.
        val conexao = (URL(endereco).openConnection() as HttpURLConnection).apply {
            requestMethod = metodo
            connectTimeout = 20_000
            readTimeout = 25_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "AADDFenix/0.1")
            cookieHeader().let { cookie ->
                if (cookie.isNotEmpty()) setRequestProperty("Cookie", cookie)
            }
            if (corpo != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // doOutput must be set before outputStream is requested; the body is sent as UTF-8
                // JSON.
                outputStream.use { it.write(corpo.toByteArray(StandardCharsets.UTF_8)) }
            }
        }
        try {
            // Reading headerFields forces the response to be read, so cookies are saved for error
            // statuses too.
            guardarCookie(conexao, endereco)
            val codigo = conexao.responseCode
            // errorStream can be null, e.g. with an empty error body, and that gives empty text.
            val fluxo = if (codigo in 200..299) conexao.inputStream else conexao.errorStream
            val texto = fluxo?.let {
                InputStreamReader(it, StandardCharsets.UTF_8).buffered().use { leitor -> leitor.readText() }
            } ?: ""
            return codigo to texto
        } finally {
            // Runs on both return and exception, releasing the connection.
            conexao.disconnect()
        }
    }

    private fun guardarCookie(conexao: HttpURLConnection, endereco: String) {
        val uri = URI.create(endereco)
        val recebidos = mutableListOf<String>()
        // The indexed loop below gathers the same headers again one by one; distinct() later
        // removes the duplicates.
        conexao.headerFields.forEach { (nome, valores) ->
            if (nome.equals("Set-Cookie", ignoreCase = true) && valores != null) {
                recebidos += valores
            }
        }
        var indice = 0
        while (true) {
            val nome = conexao.getHeaderFieldKey(indice)
            if (nome == null) {
                // Index 0 is the status line, which has no key.
                if (indice == 0) {
                    indice++
                    continue
                }
                break
            }
            if (nome.equals("Set-Cookie", ignoreCase = true)) {
                conexao.getHeaderField(indice)?.let { recebidos += it }
            }
            indice++
        }
        // Starts from the existing pairs, so cookies the server does not send again are kept.
        val partes = cookieManual.split(';')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toMutableList()
        recebidos.distinct().forEach { cabeca ->
            val par = cabeca.substringBefore(';').trim()
            if (par.isNotEmpty() && par.contains('=')) {
                val nome = par.substringBefore('=')
                partes.removeAll { it.startsWith("$nome=") }
                partes += par
                try {
                    // A header that HttpCookie cannot parse is ignored for the store but still
                    // updates the manual string.
                    HttpCookie.parse(cabeca).forEach { gerenciador.cookieStore.add(uri, it) }
                } catch (_: Exception) {
                }
            }
        }
        // The string is overwritten only when pairs exist, so a response without cookies never
        // clears it.
        if (partes.isNotEmpty()) cookieManual = partes.joinToString("; ")
    }
}
