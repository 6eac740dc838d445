/*
 * Describes a remote version: numeric code, display name and apk value.
 */
package br.com.melvolin.iptv.data

data class VersaoRemota(
    val codigo: Int,
    val nome: String,
    val apk: String,
)
