/*
 * Signs in with email and password by delegating to SiteApi.entrar.
 */
package br.com.melvolin.iptv.ui

import br.com.melvolin.iptv.data.SiteApi

suspend fun entrarConta(email: String, senha: String) = SiteApi.entrar(email, senha)
