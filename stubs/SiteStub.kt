/*
 * Stand-in for the IPTV site and its version feed, which can't be had here: a small HTTP server
 * on loopback, written from SiteApi's and Atualizador's calls alone, that serves the data files in
 * stubs/dados (accounts, menus, countries, channels, the version feed and a silent WAV stream).
 * Tests and the start run it in-process and point the app at it with the system properties
 * iptv.site and iptv.versao.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class SiteStub(private val dados: File = File("stubs/dados")) {
    private val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val endereco get() = "http://127.0.0.1:${servidor.address.port}"

    private val contas = lerLista("contas.json")
    private val menus = lerLista("menus.json")
    private val canais = lerLista("canais.json").sortedBy { it.getInt("id") }
    private val sessoes = ConcurrentHashMap<String, JSONObject>()
    private val favoritos = ConcurrentHashMap<String, MutableSet<Int>>()

    /** Arquivo servido como versao.json e APK que ele anuncia; a chamada do teste ou do início escolhe. */
    @Volatile var versao = File(dados, "versao.json")
    @Volatile var apk: File? = null

    /** Pedidos de proxy.php atendidos, como chegaram (caminho e query). */
    val proxiados = CopyOnWriteArrayList<String>()

    /** Busca cuja resposta fica retida até o teste abrir [soltar]: uma carga que demora. */
    @Volatile var buscaRetida: String? = null
    val soltar = CountDownLatch(1)

    fun iniciar(): SiteStub {
        servidor.executor = Executors.newCachedThreadPool()
        servidor.createContext("/") { troca ->
            try {
                atender(troca)
            } catch (e: Exception) {
                responder(troca, 500, JSONObject().put("erro", e.toString()))
            }
        }
        servidor.start()
        System.setProperty("iptv.site", endereco)
        System.setProperty("iptv.versao", "$endereco/versao.json")
        return this
    }

    fun parar() = servidor.stop(0)

    /** Encerra todas as sessões: o próximo pedido de quem estava logado recebe 401. */
    fun encerrarSessoes() = sessoes.clear()

    private fun lerLista(nome: String): List<JSONObject> {
        val lista = JSONArray(File(dados, nome).readText())
        return (0 until lista.length()).map { lista.getJSONObject(it) }
    }

    private fun atender(troca: HttpExchange) {
        val caminho = troca.requestURI.path
        val parametros = (troca.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        when {
            caminho == "/versao.json" -> responder(troca, 200, versao.readText().replace("{servidor}", endereco))
            caminho == "/AADDFenix.apk" -> enviarArquivo(troca, apk, "application/vnd.android.package-archive")
            caminho.startsWith("/midia/") -> enviarArquivo(troca, File(dados, caminho.removePrefix("/midia/")), null)
            caminho == "/acesso.php" && troca.requestMethod == "POST" -> entrar(troca)
            else -> {
                val conta = contaDaSessao(troca) ?: return responder(troca, 401, JSONObject().put("erro", "Entre na conta."))
                when (caminho) {
                    "/api.php" -> api(troca, parametros)
                    "/favoritos.php" -> favoritos(troca, conta)
                    "/proxy.php" -> proxy(troca, parametros)
                    else -> responder(troca, 404, JSONObject().put("erro", "Não encontrado."))
                }
            }
        }
    }

    private fun entrar(troca: HttpExchange) {
        val pedido = JSONObject(troca.requestBody.readBytes().toString(Charsets.UTF_8))
        if (pedido.optString("acao") != "entrar") return responder(troca, 400, JSONObject().put("erro", "Ação desconhecida."))
        val conta = contas.firstOrNull {
            it.getString("email").equals(pedido.optString("email"), ignoreCase = true) &&
                it.getString("senha") == pedido.optString("senha")
        } ?: return responder(troca, 401, JSONObject().put("logado", false).put("erro", "E-mail ou senha incorretos."))
        val token = UUID.randomUUID().toString()
        sessoes[token] = conta
        troca.responseHeaders.add("Set-Cookie", "sessao=$token; Path=/; HttpOnly")
        responder(troca, 200, JSONObject().put("logado", true).put("nome", conta.getString("nome")))
    }

    /** O cookie pode vir no cabeçalho do próprio SiteApi, no do CookieManager ou nos dois. */
    private fun contaDaSessao(troca: HttpExchange): JSONObject? =
        troca.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';', ',') }
            .map { it.trim() }.filter { it.startsWith("sessao=") }
            .firstNotNullOfOrNull { sessoes[it.removePrefix("sessao=")] }

    private fun menuBloqueado(menuId: Int) = menus.any { it.getInt("id") == menuId && it.optBoolean("bloqueado") }

    private fun item(canal: JSONObject): JSONObject {
        val menu = menus.firstOrNull { it.getInt("id") == canal.optInt("menu_id") }
        return JSONObject().put("id", canal.getInt("id")).put("nome", canal.getString("nome"))
            .put("menu_nome", menu?.getString("nome") ?: "").put("detalhe", canal.optString("detalhe"))
    }

    private fun api(troca: HttpExchange, p: Map<String, String>) {
        when {
            p["lista"] == "menus" -> responder(troca, 200, JSONArray(menus.map { JSONObject().put("id", it.getInt("id")).put("nome", it.getString("nome")) }))
            p["lista"] == "paises" -> responder(troca, 200, JSONArray(canais.map { it.optString("pais") }.filter { it.isNotEmpty() }.distinct().map { JSONObject().put("nome", it) }))
            p["id"] != null -> {
                val canal = canais.firstOrNull { it.getInt("id") == p.getValue("id").toInt() }
                    ?: return responder(troca, 404, JSONObject().put("erro", "Canal não encontrado."))
                if (canal.optBoolean("bloqueado") || menuBloqueado(canal.optInt("menu_id"))) {
                    return responder(troca, 403, JSONObject().put("erro", "Canal bloqueado."))
                }
                responder(troca, 200, JSONObject().put("url", canal.optString("url").replace("{servidor}", endereco)))
            }
            else -> {
                val busca = p["busca"].orEmpty()
                if (busca == buscaRetida) soltar.await()
                var lista = canais.filter { busca.isEmpty() || item(it).let { i -> listOf("nome", "menu_nome", "detalhe").any { c -> i.getString(c).contains(busca, ignoreCase = true) } } }
                val limite = minOf(p["limit"]?.toInt() ?: PAGINA, PAGINA)
                val pagina: List<JSONObject>
                val temMais: Boolean
                if (p["menu_id"] != null) {
                    val menuId = p.getValue("menu_id").toInt()
                    if (menuBloqueado(menuId)) return responder(troca, 403, JSONObject().put("erro", "Menu bloqueado."))
                    pagina = lista.filter { it.optInt("menu_id") == menuId }
                    temMais = false
                } else if (p["pais"] != null || p["pluto"] == "1") {
                    lista = if (p["pais"] != null) lista.filter { it.optString("pais") == p["pais"] } else lista.filter { it.optBoolean("pluto") }
                    val offset = p["offset"]?.toInt() ?: 0
                    pagina = lista.drop(offset).take(limite)
                    temMais = offset + pagina.size < lista.size
                } else if (busca.isNotEmpty()) {
                    pagina = lista
                    temMais = false
                } else {
                    lista = lista.filter { it.getInt("id") > (p["depois_de"]?.toInt() ?: 0) }
                    pagina = lista.take(limite)
                    temMais = lista.size > pagina.size
                }
                responder(troca, 200, JSONObject().put("itens", JSONArray(pagina.map { item(it) })).put("tem_mais", temMais))
            }
        }
    }

    private fun favoritos(troca: HttpExchange, conta: JSONObject) {
        val marcados = favoritos.getOrPut(conta.getString("email")) {
            val iniciais = conta.optJSONArray("favoritos") ?: JSONArray()
            (0 until iniciais.length()).map { iniciais.getInt(it) }.toMutableSet()
        }
        synchronized(marcados) {
            if (troca.requestMethod == "POST") {
                val id = JSONObject(troca.requestBody.readBytes().toString(Charsets.UTF_8)).getInt("id")
                if (canais.none { it.getInt("id") == id }) return responder(troca, 404, JSONObject().put("erro", "Canal não encontrado."))
                val marcado = marcados.add(id) || !marcados.remove(id)
                return responder(troca, 200, JSONObject().put("favorito", marcado))
            }
            responder(troca, 200, JSONArray(canais.filter { it.getInt("id") in marcados }.map { item(it) }))
        }
    }

    /** Repassa o stream pedido, só se ele estiver nesta máquina. */
    private fun proxy(troca: HttpExchange, p: Map<String, String>) {
        val alvo = URI(p["url"].orEmpty())
        if (alvo.host !in setOf("127.0.0.1", "localhost")) return responder(troca, 403, JSONObject().put("erro", "Fora desta máquina."))
        proxiados += troca.requestURI.toString()
        val conexao = URL(alvo.toString()).openConnection() as HttpURLConnection
        try {
            val corpo = (if (conexao.responseCode < 400) conexao.inputStream else conexao.errorStream)?.readBytes() ?: ByteArray(0)
            conexao.contentType?.let { troca.responseHeaders.add("Content-Type", it) }
            troca.sendResponseHeaders(conexao.responseCode, corpo.size.toLong().takeIf { it > 0 } ?: -1)
            troca.responseBody.use { it.write(corpo) }
        } finally {
            conexao.disconnect()
        }
    }

    private fun enviarArquivo(troca: HttpExchange, arquivo: File?, tipo: String?) {
        if (arquivo == null || !arquivo.isFile) return responder(troca, 404, JSONObject().put("erro", "Arquivo não encontrado."))
        val tipoFinal = tipo ?: if (arquivo.name.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "audio/wav"
        troca.responseHeaders.add("Content-Type", tipoFinal)
        troca.sendResponseHeaders(200, arquivo.length())
        troca.responseBody.use { saida -> arquivo.inputStream().use { it.copyTo(saida) } }
    }

    private fun responder(troca: HttpExchange, codigo: Int, corpo: Any) {
        val bytes = corpo.toString().toByteArray(Charsets.UTF_8)
        troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        troca.sendResponseHeaders(codigo, bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }

    private companion object {
        /** Tamanho de página do servidor, abaixo do limite que o app pede, para que os dados tenham várias páginas. */
        const val PAGINA = 4
    }
}
