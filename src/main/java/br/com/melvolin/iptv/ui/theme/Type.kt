package br.com.melvolin.iptv.ui.theme

import androidx.compose.material3.Typography

/** Tipografia padrão do Material 3. */
val Tipografia = Typography()
