/*
 * Draws a blocking update prompt whose whole state comes from the caller through baixando,
 * progresso, arquivoPronto and erro, with actions reported back through aoBaixar and aoInstalar.
 * The screen moves from an update button, to a progress bar while downloading, to an install
 * button once the file is ready.
 */
package br.com.melvolin.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import br.com.melvolin.iptv.data.VersaoRemota

@Composable
fun AtualizacaoTela(
    versao: VersaoRemota,
    progresso: Int,
    baixando: Boolean,
    arquivoPronto: Boolean,
    erro: String?,
    aoBaixar: () -> Unit,
    aoInstalar: () -> Unit,
) {
    // Alpha 0xE6 (230 of 255, about 90%) leaves content behind faintly visible.
    Box(
        Modifier.fillMaxSize().background(Color(0xE60C1016)).padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Nova versão", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Text(
                "A versão ${versao.nome} (${versao.codigo}) está disponível. O app precisa atualizar para continuar.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )

            if (baixando) {
                // progresso is a 0–100 percentage; 45 becomes 0.45 of the bar.
                LinearProgressIndicator(progress = { progresso / 100f }, modifier = Modifier.fillMaxWidth())
                Text("Baixando… $progresso%")
            }
            // A null or blank error shows no message.
            if (!erro.isNullOrBlank()) {
                Text(erro, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            }

            // A ready file shows Instalar even if baixando is still true; while downloading
            // without a ready file, no button appears.
            if (arquivoPronto) {
                Button(onClick = aoInstalar, modifier = Modifier.fillMaxWidth()) { Text("Instalar") }
            } else if (!baixando) {
                Button(onClick = aoBaixar, modifier = Modifier.fillMaxWidth()) {
                    // A non-blank error relabels the button as a retry; it still calls aoBaixar.
                    Text(if (erro.isNullOrBlank()) "Atualizar" else "Tentar de novo")
                }
            }
        }
    }
}
