package org.elvefen.authv2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.authv2.domain.CountrySelection
import org.elvefen.authv2.domain.OtpProviderOption
import org.thoughtcrime.securesms.R

@Composable
private fun CountryRow(
  country: CountrySelection,
  selected: Boolean,
  onSelect: (CountrySelection) -> Unit
) {
  val colors = authV2Colors()
  // Background and clickable come before padding, so the highlight and the tap target span the
  // full row width.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(56.dp)
      .background(if (selected) colors.selectedRow else Color.Transparent)
      .clickable { onSelect(country) }
      .padding(horizontal = 24.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(countryFlag(country.regionCode), fontSize = 21.sp)
    Spacer(modifier = Modifier.size(14.dp))
    // The weight takes the leftover width, which keeps the calling code against the end edge.
    Text(
      text = country.displayName,
      color = colors.textPrimary,
      fontSize = 16.sp,
      modifier = Modifier.weight(1f)
    )
    Text(
      text = "+${country.callingCode}",
      color = colors.textSecondary,
      fontSize = 14.sp
    )
    if (selected) {
      Spacer(modifier = Modifier.size(12.dp))
      Icon(
        painter = painterResource(R.drawable.ic_check_24_white),
        contentDescription = null,
        tint = colors.primary,
        modifier = Modifier.size(18.dp)
      )
    }
  }
}

@Composable
private fun ProviderButton(
  option: OtpProviderOption,
  onClick: (String) -> Unit
) {
  val colors = authV2Colors()
  // Provider-supplied colors; colors.primary and white are the values passed to parseProviderColor
  // alongside them.
  val background = parseProviderColor(option.backgroundColor, colors.primary)
  val textColor = parseProviderColor(option.textColor, Color.White)
  // The click reports only option.providerKey, not the whole option.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(50.dp)
      .background(background, RoundedCornerShape(100.dp))
      .clickable { onClick(option.providerKey) }
      .padding(horizontal = 18.dp),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = option.title,
      color = textColor,
      fontSize = 16.sp,
      fontWeight = FontWeight.SemiBold
    )
    Spacer(modifier = Modifier.size(10.dp))
    ProviderIcon(option, textColor)
  }
}

// Country picker list: frequent countries while the query is blank, then the grouped results.
private fun LazyListScope.countryPickerItems(
  frequentCountries: List<CountrySelection>,
  groupedFiltered: Map<String, List<CountrySelection>>,
  queryState: MutableState<String>,
  selectedRegionCode: String,
  onCountrySelected: (CountrySelection) -> Unit
) {
  // The frequent section appears only for a blank query, so whitespace-only input still shows it.
  if (queryState.value.isBlank()) {
    item(key = "frequent-header") { CountryGroupHeader(item = "Frequent") }
    // Keys carry a "frequent-" prefix, unlike the "country-" keys below, so a country shown both
    // here and in its letter group still gets a distinct key; lazy list keys must be unique.
    items(
      frequentCountries,
      key = { "frequent-${it.regionCode}" }
    ) { country ->
      CountryRow(
        country = country,
        selected = country.regionCode.equals(selectedRegionCode, ignoreCase = true),
        onSelect = onCountrySelected
      )
    }
  }

  // Sections follow the map's iteration order, so the caller decides the letter order.
  groupedFiltered.forEach { (letter, countries) ->
    item(key = "header-$letter") {
      CountryGroupHeader(item = letter)
    }
    // Each regionCode must appear at most once across all groups, or these keys would collide.
    items(
      countries,
      key = { "country-${it.regionCode}" }
    ) { country ->
      CountryRow(
        country = country,
        selected = country.regionCode.equals(selectedRegionCode, ignoreCase = true),
        onSelect = onCountrySelected
      )
    }
  }
}

@Composable
private fun CountryGroupHeader(item: String) {
  val colors = authV2Colors()
  Text(
    text = item,
    color = colors.primary,
    fontSize = 14.sp,
    fontWeight = FontWeight.Medium,
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 24.dp, vertical = 10.dp)
  )
}
