/*
 * Renders a channel list screen driven entirely by its caller. Menus, index, channels, paging
 * flag, loading state, error and search text all arrive as parameters, and every user action goes
 * back out through a callback. The top bar shows the app version from the package manager, a pill
 * with the current menu's title, and two arrow buttons that ask the caller to step the menu index.
 * The body holds a search field, a count or empty-state label, an optional error line, and a lazy
 * list of channel cards. The list ends with either a spinner or a load-more button.
 */
package br.com.melvolin.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.melvolin.iptv.data.Canal
import br.com.melvolin.iptv.data.MenuFiltro
import br.com.melvolin.iptv.ui.theme.Dourado
import br.com.melvolin.iptv.ui.theme.FundoCard
import br.com.melvolin.iptv.ui.theme.Texto
import br.com.melvolin.iptv.ui.theme.TextoSuave

@Composable
fun ListaCanaisScreen(
  menus: List<MenuFiltro>,
  menuIndice: Int,
  canais: List<Canal>,
  temMais: Boolean,
  carregando: Boolean,
  erro: String?,
  busca: String,
  aoMudarBusca: (String) -> Unit,
  aoMenuAnterior: () -> Unit,
  aoMenuProximo: () -> Unit,
  aoTocarCanal: (Canal) -> Unit,
  aoFavorito: (Canal) -> Unit,
  aoCarregarMais: () -> Unit,
) {
  // getOrNull yields null when menuIndice is out of range, including when menus is empty. The
  // title then falls back to "Tudo", and every tipo check is false, so the catalog wording is
  // used.
  val menu = menus.getOrNull(menuIndice)
  val contexto = LocalContext.current
  // Keyed on the context, so the package lookup runs once per context rather than on each
  // recomposition. A null versionName becomes an empty string, so the label then reads just
  // "versão ".
  val versaoApp = remember(contexto) {
    contexto.packageManager.getPackageInfo(contexto.packageName, 0).versionName ?: ""
  }
  Scaffold(
    topBar = {
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .background(MaterialTheme.colorScheme.background)
          .windowInsetsPadding(WindowInsets.safeDrawing)
          .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text("IPTV-EXEMPLO", color = Texto, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text("versão $versaoApp", color = TextoSuave, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 2.dp, bottom = 10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
          // The back arrow is enabled only when a previous menu exists, that is, when the index is
          // above 0.
          SetaMenu("‹", menuIndice > 0, aoMenuAnterior)
          Box(
            modifier = Modifier
              .weight(1f)
              .padding(horizontal = 8.dp)
              .clip(RoundedCornerShape(999.dp))
              .background(Texto)
              .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
          ) {
            Text(menu?.titulo ?: "Tudo", color = FundoCard, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
          }
          // With three menus, lastIndex is 2, so the forward arrow is enabled at indexes 0 and 1
          // only. With no menus, lastIndex is -1, so it stays disabled.
          SetaMenu("›", menuIndice < menus.lastIndex, aoMenuProximo)
        }
      }
    },
  ) { padding ->
    Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), horizontalAlignment = Alignment.Start) {
      OutlinedTextField(
        value = busca,
        onValueChange = aoMudarBusca,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
        placeholder = { Text("Buscar canal, filme ou série...") },
        singleLine = true,
      )
      // For the favorites menu, it shows the empty message only when nothing is loaded and no load
      // is running. While loading with 0 items it reads "Favoritos · 0". Any other menu, or none,
      // shows the catalog count.
      Text(
        if (menu?.tipo == "favorito" && canais.isEmpty() && !carregando) "Nenhum favorito ainda." else if (menu?.tipo == "favorito") "Favoritos · ${canais.size}" else "Catálogo · ${canais.size} canais",
        modifier = Modifier.padding(top = 8.dp, bottom = 12.dp),
        style = MaterialTheme.typography.labelMedium,
      )
      // isNullOrBlank smart-casts erro to a non-null String, so it can be passed straight to Text.
      if (!erro.isNullOrBlank()) Text(erro, modifier = Modifier.padding(bottom = 12.dp), color = MaterialTheme.colorScheme.error)
      LazyColumn(
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // Items are keyed by id so each row keeps its identity when the list changes. Compose's
        // lazy list rejects duplicate keys, so ids in canais must be unique.
        items(canais, key = { it.id }) { canal ->
          Card(
            modifier = Modifier.fillMaxWidth().clickable { aoTocarCanal(canal) },
            colors = CardDefaults.cardColors(containerColor = FundoCard),
          ) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
              // The heart has its own clickable nested inside the card's clickable. A tap on the
              // heart calls aoFavorito instead of aoTocarCanal.
              Text(
                if (canal.favorito) "♥" else "♡",
                modifier = Modifier
                  .padding(end = 10.dp)
                  .clickable { aoFavorito(canal) },
                color = if (canal.favorito) Dourado else TextoSuave,
                style = MaterialTheme.typography.titleLarge,
              )
              Column(modifier = Modifier.weight(1f)) {
                Text(canal.nome, style = MaterialTheme.typography.titleMedium)
                // Shows the channel's menu, falling back to detalhe when the menu is blank.
                Text(
                  if (canal.menu.isBlank()) canal.detalhe else canal.menu,
                  modifier = Modifier.padding(top = 4.dp),
                  color = TextoSuave,
                  style = MaterialTheme.typography.labelMedium,
                )
              }
              Text("▶", color = MaterialTheme.colorScheme.primary)
            }
          }
        }

        // Shown only after loading ends, so a first load in progress shows just the spinner below,
        // not "Nada encontrado.".
        if (!carregando && canais.isEmpty()) {
          item { Text(if (menu?.tipo == "favorito") "Nenhum favorito ainda." else "Nada encontrado.", modifier = Modifier.padding(vertical = 24.dp), color = TextoSuave) }
        }
        // This footer item is always emitted. The spinner takes precedence over the button, so
        // aoCarregarMais cannot be tapped while a load is running. When neither loading nor
        // temMais holds, the item is empty.
        item {
          if (carregando) {
            CircularProgressIndicator(modifier = Modifier.padding(16.dp))
          } else if (temMais) {
            Button(onClick = aoCarregarMais, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
              Text("Carregar mais")
            }
          }
        }
      }
    }
  }
}

@Composable
private fun SetaMenu(texto: String, ligado: Boolean, aoClicar: () -> Unit) {
  // Draws a 48dp circular arrow button. When ligado is false, the border drops to 35% alpha and
  // clicks are disabled rather than ignored in aoClicar.
  Box(
    modifier = Modifier
      .size(48.dp)
      .clip(CircleShape)
      .border(1.dp, TextoSuave.copy(alpha = if (ligado) 1f else 0.35f), CircleShape)
      .clickable(enabled = ligado, onClick = aoClicar),
    contentAlignment = Alignment.Center,
  ) {
    // The glyph is also dimmed to TextoSuave when disabled, matching the faded border.
    Text(texto, color = if (ligado) Texto else TextoSuave)
  }
}
