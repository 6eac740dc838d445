/*
 * Pairs a list of Canal items with the temMais flag.
 */
package br.com.melvolin.iptv.data

data class PaginaCanais(
    val itens: List<Canal>,
    val temMais: Boolean,
)
