/*
 * Renders a scrollable login form whose e-mail, password and remember-me fields start from the
 * given initial values and then live in local Compose state. The caller owns the busy flag, the
 * error text and the sign-in action: the button passes the current field values to aoEntrar, and
 * the caller reports progress or failure back through ocupado and erro on later recompositions.
 */
package br.com.melvolin.iptv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(
    emailInicial: String,
    senhaInicial: String,
    lembrarInicial: Boolean,
    ocupado: Boolean,
    erro: String?,
    aoEntrar: (String, String, Boolean) -> Unit,
) {
    // The initial values are read only on first composition, so later changes to emailInicial,
    // senhaInicial or lembrarInicial do not overwrite what the user typed.
    var email by remember { mutableStateOf(emailInicial) }
    var senha by remember { mutableStateOf(senhaInicial) }
    var lembrar by remember { mutableStateOf(lembrarInicial) }

    // Scrolling keeps every field reachable when the keyboard or a short screen leaves less height
    // than the form needs.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("AADDFenix", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Entre com a mesma conta do site.",
            modifier = Modifier.padding(top = 6.dp, bottom = 24.dp),
            style = MaterialTheme.typography.labelMedium,
        )

        OutlinedTextField(
            email,
            { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("E-mail") },
            singleLine = true,
        )
        OutlinedTextField(
            senha,
            { senha = it },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Senha") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(lembrar, { lembrar = it })
            Text("Lembrar login")
        }
        // A null, empty or whitespace-only erro shows nothing, and the null check smart-casts erro
        // to String for the Text below.
        if (!erro.isNullOrBlank()) {
            Text(
                erro,
                modifier = Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        Button(
            onClick = { aoEntrar(email, senha, lembrar) },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            enabled = !ocupado && email.isNotBlank() && senha.isNotBlank(),
        ) {
            Text(if (ocupado) "Entrando…" else "Entrar")
        }
    }
}
