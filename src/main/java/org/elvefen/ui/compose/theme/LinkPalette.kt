package org.elvefen.ui.compose.theme

import androidx.compose.material3.ColorScheme

/** An M3 scheme paired with the extended [LinkColors]. */
internal class LinkPalette(val scheme: ColorScheme, val extended: LinkColors)
