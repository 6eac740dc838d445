/*
 * Suspends while fetching the filter menus from SiteApi.listarMenus, unchanged.
 */
package br.com.melvolin.iptv.ui

import br.com.melvolin.iptv.data.MenuFiltro
import br.com.melvolin.iptv.data.SiteApi

suspend fun carregarMenus(): List<MenuFiltro> = SiteApi.listarMenus()
