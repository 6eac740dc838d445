/*
 * Fixed colour constants that the theme maps onto Material 3 roles.
 */
package br.com.melvolin.iptv.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta: fundo escuro, dourado e azul.
val Fundo = Color(0xFF0C1016)
val FundoCard = Color(0xFF1A222E)
val Azul = Color(0xFF3D8BFF)
val Dourado = Color(0xFFE8B15A)
/**
 * Used as onPrimary, for content drawn over gold.
 */
val TintaDourado = Color(0xFF1A1408)
val Texto = Color(0xFFF4F7FB)
val TextoSuave = Color(0xFFA9B6C9)
