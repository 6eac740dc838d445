/*
 * Suspends while fetching the favorite channel list from SiteApi.listarFavoritos.
 */
package br.com.melvolin.iptv.ui

import br.com.melvolin.iptv.data.Canal
import br.com.melvolin.iptv.data.SiteApi

suspend fun carregarFavoritos(): List<Canal> = SiteApi.listarFavoritos()
