package org.elvefen.authv2.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Header item content for one letter group of the country list.
private fun CountryGroupHeaderContent(letter: String): @Composable LazyItemScope.() -> Unit = {
  CountryGroupHeader(letter)
}
