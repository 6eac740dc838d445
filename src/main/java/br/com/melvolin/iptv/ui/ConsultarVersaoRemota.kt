/*
 * Returns Atualizador's remote version result, which may be null.
 */
package br.com.melvolin.iptv.ui

import br.com.melvolin.iptv.data.Atualizador
import br.com.melvolin.iptv.data.VersaoRemota

suspend fun consultarVersaoRemota(): VersaoRemota? = Atualizador.consultar()
