/*
 * Holds a menu filter whose usaOffset is true only for tipo "pais" or "pluto".
 */
package br.com.melvolin.iptv.data

data class MenuFiltro(
    val titulo: String,
    val tipo: String,
    val valor: String = "",
) {
    val usaOffset: Boolean get() = tipo == "pais" || tipo == "pluto"
}
