/*
 * Builds Media3 HTTP data sources, reading SiteApi's cookie header anew on each createDataSource
 * call, so every new source carries the cookie value current at that moment.
 */
package br.com.melvolin.iptv.player

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource

import br.com.melvolin.iptv.data.SiteApi

import java.util.HashMap

/** Fábrica HTTP que envia o cabeçalho Cookie do SiteApi em cada requisição de mídia. */
class CookieDataSourceFactory : DataSource.Factory {
    override fun createDataSource(): DataSource {
        val props = HashMap<String, String>()
        val cookie = SiteApi.cookieHeader()
        // An empty header string adds no Cookie property, so requests then go without one.
        if (cookie.isNotEmpty()) props["Cookie"] = cookie
        // A new factory per call applies 15-second connect and 20-second read timeouts, and lets
        // redirects switch between http and https.
        return DefaultHttpDataSource.Factory()
            .setUserAgent("AADDFenix/0.1")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
            .setDefaultRequestProperties(props)
            .createDataSource()
    }
}
