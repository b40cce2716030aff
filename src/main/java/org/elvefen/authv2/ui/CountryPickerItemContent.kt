package org.elvefen.authv2.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.elvefen.authv2.domain.CountrySelection

// Row content for the country at the given list index.
private fun CountryPickerItemContent(
  items: List<CountrySelection>,
  selectedRegionCode: String?,
  onSelect: (CountrySelection) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val country = items[index]
  CountryRow(
    country = country,
    selected = country.regionCode == selectedRegionCode,
    onSelect = onSelect
  )
}
