/*
 * Wraps composable content in a Material 3 theme using a fixed dark scheme built from the palette.
 */
package br.com.melvolin.iptv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val Cores = darkColorScheme(
    primary = Dourado,
    onPrimary = TintaDourado,
    secondary = Azul,
    onSecondary = Texto,
    background = Fundo,
    onBackground = Texto,
    surface = FundoCard,
    onSurface = Texto,
)

@Composable
fun IptvTema(conteudo: @Composable () -> Unit) {
    // Applies regardless of the system's light or dark setting.
    MaterialTheme(colorScheme = Cores, typography = Tipografia, content = conteudo)
}
