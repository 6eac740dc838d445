/*
 * Holds one channel; detalhe defaults to empty, url to null, favorito to false.
 */
package br.com.melvolin.iptv.data

data class Canal(
    val id: Int,
    val nome: String,
    val menu: String,
    val detalhe: String = "",
    val url: String? = null,
    val favorito: Boolean = false,
)
