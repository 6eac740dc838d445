/*
 * Plays one channel full screen with a single ExoPlayer that lives as long as the screen. Each
 * time the channel id changes, a coroutine looks up the item URL on the IO dispatcher, turns it
 * into a proxy address and loads it into that same player. A disposable effect hides the system
 * bars while the screen is shown, then restores them and releases the player when it leaves.
 * Tapping anywhere toggles an overlay with exit, favorite, previous, mute and next buttons and a
 * status line. The mute flag lives in Compose state and is copied to the player volume both when
 * toggled and on every new load.
 */
package br.com.melvolin.iptv.ui

import android.app.Activity
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import br.com.melvolin.iptv.data.Canal
import br.com.melvolin.iptv.data.SiteApi
import br.com.melvolin.iptv.player.CookieDataSourceFactory
import br.com.melvolin.iptv.ui.theme.Dourado
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PlayerScreen(
    canal: Canal,
    temAnterior: Boolean,
    temProximo: Boolean,
    aoVoltar: () -> Unit,
    aoAnterior: () -> Unit,
    aoProximo: () -> Unit,
    aoFavorito: () -> Unit
) {
    val contexto = LocalContext.current
    val vista = LocalView.current
    // Status text for the overlay, written by the load effect and by the player error listener.
    var aviso by remember { mutableStateOf("Abrindo o sinal…") }
    var controlesVisiveis by remember { mutableStateOf(false) }
    var mudo by remember { mutableStateOf(false) }

    // Remembered without keys, so switching channels reuses this player and only its media item is
    // replaced.
    val player = remember {
        ExoPlayer.Builder(contexto)
            .setMediaSourceFactory(DefaultMediaSourceFactory(CookieDataSourceFactory()))
            .build()
            .apply {
                playWhenReady = true
                addListener(object : Player.Listener {
                    override fun onPlayerError(erro: PlaybackException) {
                        // A playback error after loading overwrites the channel name shown in the
                        // status line.
                        aviso = erro.message ?: "O player não conseguiu abrir este sinal."
                    }
                })
            }
    }

    // Keyed on the id alone, so a change such as toggling favorito does not reload the stream,
    // while a new id cancels any lookup still running.
    LaunchedEffect(canal.id) {
        aviso = "Abrindo o sinal…"
        try {
            // Only the URL lookup is moved off the main thread; the proxy address and the player
            // calls run on the composition's dispatcher.
            val url = withContext(Dispatchers.IO) { SiteApi.urlDoItem(canal.id) }
            val fonte = SiteApi.enderecoProxy(canal.id, url)
            val builder = MediaItem.Builder().setUri(fonte)
            // The HLS check runs on the looked-up url, not on the proxied fonte, and ignores case,
            // so both ".m3u8" and ".M3U8" set the MIME type.
            if (url.contains(".m3u8", ignoreCase = true)) {
                builder.setMimeType("application/x-mpegURL")
            }
            val item = builder.build()
            // Mute can be toggled while the lookup runs, so the current flag is applied again
            // before the new item starts.
            player.volume = if (mudo) 0f else 1f
            player.setMediaItem(item)
            player.prepare()
            player.play()
            aviso = canal.nome
        } catch (e: Exception) {
            // A lookup cancelled by a channel change or by leaving leaves aviso to the new effect.
            if (e is CancellationException) throw e
            // Falls back to a fixed message when the exception carries none.
            aviso = e.message ?: "Não foi possível abrir este canal."
        }
    }

    // The key never changes, so this runs once per visit; if the context is not an Activity the
    // bars stay as they are, but the player is still released.
    DisposableEffect(player) {
        val janela = (contexto as? Activity)?.window
        val controlador = janela?.let { WindowCompat.getInsetsController(it, vista) }
        controlador?.hide(WindowInsetsCompat.Type.systemBars())
        // With the bars hidden, a swipe shows them only briefly.
        controlador?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        onDispose {
            controlador?.show(WindowInsetsCompat.Type.systemBars())
            player.release()
        }
    }

    // The system back action does the same as the exit button.
    BackHandler(onBack = aoVoltar)

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black).clickable { controlesVisiveis = !controlesVisiveis }
    ) {
        // The factory builds the view once; update binds the same player again on each
        // recomposition.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The player's built-in controls are turned off because the Compose overlay
                    // below replaces them.
                    useController = false
                    keepScreenOn = true
                    layoutParams = FrameLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    setPlayer(player)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.setPlayer(player) }
        )

        if (controlesVisiveis) {
            Box(
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding()
                    .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            ) {
                Box(
                    modifier = Modifier.align(Alignment.TopCenter).clip(RoundedCornerShape(999.dp))
                        .background(Color(0xE6121820)).clickable(onClick = aoVoltar)
                        .padding(horizontal = 22.dp, vertical = 12.dp)
                ) { Text("Sair da tela cheia", color = Color.White) }

                // The heart reads canal.favorito, so it changes only when the caller passes an
                // updated channel.
                Box(
                    modifier = Modifier.align(Alignment.TopEnd).size(56.dp).clip(CircleShape)
                        .background(Color(0xE6121820)).clickable(onClick = aoFavorito),
                    contentAlignment = Alignment.Center
                ) { Text(if (canal.favorito) "♥" else "♡", color = if (canal.favorito) Dourado else Color.White) }
            }

            Row(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()
                    .padding(start = 24.dp, end = 24.dp, bottom = 28.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button is disabled when there is no previous channel.
                ControlePlayer("‹", temAnterior, aoAnterior)
                // Sets the volume right away, so muting does not wait for a reload.
                ControlePlayer(if (mudo) "🔇" else "🔊", true) { mudo = !mudo; player.volume = if (mudo) 0f else 1f }
                ControlePlayer("›", temProximo, aoProximo)
            }

            // Drawn 100dp above the bottom so it sits above the control row, and it is only
            // visible while the overlay is shown.
            Text(
                aviso,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 100.dp),
                color = Color(0xFFD5DEEA)
            )
        }
    }
}

/**
 * A round 56dp button; when ligado is false it ignores clicks and dims its text to translucent
 * white.
 */
@Composable
private fun ControlePlayer(texto: String, ligado: Boolean, aoClicar: () -> Unit) {
    Box(
        modifier = Modifier.size(56.dp).clip(CircleShape).background(Color(0xE6121820)).clickable(enabled = ligado, onClick = aoClicar),
        contentAlignment = Alignment.Center
    ) { Text(texto, color = if (ligado) Color.White else Color(0x66FFFFFF)) }
}
