package org.elvefen.authv2.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.authv2.data.CountrySearchIndex
import org.elvefen.authv2.domain.AuthGoogleStatus
import org.elvefen.authv2.domain.CountrySelection
import org.thoughtcrime.securesms.R

// Region codes picked out of the country list for the frequent-countries section.
private val FREQUENT_COUNTRY_CODES = listOf("RU", "TR", "UZ", "TM", "BY", "KZ")

@Composable
fun CountryPickerScreen(
  countries: List<CountrySelection>,
  selectedRegionCode: String,
  onBack: () -> Unit,
  onSelect: (CountrySelection) -> Unit
) {
  var query by remember { mutableStateOf("") }
  val searchIndex = remember(countries) { CountrySearchIndex(countries) }
  val uniqueMatches = remember(searchIndex, query) { searchIndex.search(query) }
  val frequentCountries = remember(countries) {
    // The list follows the order of `FREQUENT_COUNTRY_CODES`, and codes missing from `countries`
    // are dropped.
    FREQUENT_COUNTRY_CODES.mapNotNull { code -> countries.firstOrNull { it.regionCode == code } }
  }
  val grouped = remember(uniqueMatches) {
    // `groupBy` keeps letters in the order they first appear in the search results, so section
    // order follows result order. A blank display name groups under an empty header.
    uniqueMatches.groupBy { country ->
      country.displayName.firstOrNull()?.uppercaseChar()?.toString().orEmpty()
    }
  }
  val contentPadding = PaddingValues(bottom = 12.dp)
  val topBar: @Composable () -> Unit = {
    SearchCountryBar(
      query = query,
      onQueryChange = { query = it },
      onBack = onBack
    )
  }
  // The builder is remembered and rebuilt only when one of these keys changes. It also reads
  // `query` directly to decide whether the frequent section appears.
  val content = remember<LazyListScope.() -> Unit>(selectedRegionCode, frequentCountries, onSelect, grouped) {
    {
      // Whitespace-only queries count as blank, so they still show the frequent section.
      if (query.isBlank()) {
        if (frequentCountries.isNotEmpty()) {
          item(key = "header:frequent") {
            Text(
              text = stringResource(R.string.auth_v2_frequent_countries),
              modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
              color = authV2Colors().textHint,
              fontSize = 13.sp
            )
          }
          itemsIndexed(frequentCountries, key = { _, item -> item.regionCode }) { index, country ->
            CountryPickerRow(
              country = country,
              selected = country.regionCode == selectedRegionCode,
              onClick = { onSelect(country) },
              top = index == 0,
              bottom = index == frequentCountries.lastIndex
            )
          }
          item(key = "spacer:frequent") { Spacer(Modifier.height(16.dp)) }
        }
      }

      grouped.forEach { (letter, group) ->
        item(key = "header:$letter") {
          Text(
            text = letter,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = authV2Colors().textHint,
            fontSize = 13.sp
          )
        }
        // Top and bottom mark each group's first and last row. A group of three sets top on index
        // 0 and bottom on index 2, and a single-row group gets both.
        itemsIndexed(group, key = { _, item -> item.regionCode }) { index, country ->
          CountryPickerRow(
            country = country,
            selected = country.regionCode == selectedRegionCode,
            onClick = { onSelect(country) },
            top = index == 0,
            bottom = index == group.lastIndex
          )
        }
      }
    }
  }

  AuthAdaptiveLazyScreen(
    contentPadding = contentPadding,
    topBar = topBar,
    content = content
  )
}

@Composable
fun GoogleAuthenticationButton(
  status: AuthGoogleStatus,
  enabled: Boolean,
  mode: GoogleAuthenticationButtonMode,
  onClick: () -> Unit
) {
  val colors = authV2Colors()
  // Busy covers waiting on the system sign-in UI and submitting. The button is then disabled
  // whatever `enabled` says, so taps cannot repeat.
  val busy = status in setOf(AuthGoogleStatus.AWAITING_SYSTEM_UI, AuthGoogleStatus.SUBMITTING)
  Button(
    onClick = onClick,
    modifier = Modifier
      .fillMaxWidth()
      .height(54.dp),
    enabled = enabled && !busy,
    shape = RoundedCornerShape(100.dp),
    colors = ButtonDefaults.buttonColors(
      containerColor = colors.googleContainer,
      contentColor = colors.textPrimary,
      disabledContainerColor = colors.googleContainer,
      disabledContentColor = colors.textSecondary
    ),
    border = BorderStroke(1.dp, colors.googleOutline),
    contentPadding = PaddingValues(horizontal = 20.dp)
  ) {
    // The spinner takes the logo's place, so the label does not move.
    if (busy) {
      CircularProgressIndicator(
        modifier = Modifier.size(18.dp),
        color = colors.primary,
        strokeWidth = 2.dp
      )
    } else {
      Image(
        painter = painterResource(R.drawable.google_logo),
        contentDescription = null,
        modifier = Modifier.size(20.dp)
      )
    }
    Spacer(Modifier.width(12.dp))
    Text(
      text = stringResource(
        when {
          // Order matters: this busy check must stay above the plain LINK case, or the link
          // progress text would never be chosen.
          mode == GoogleAuthenticationButtonMode.LINK && busy -> R.string.auth_v2_google_link_progress
          mode == GoogleAuthenticationButtonMode.LINK -> R.string.auth_v2_google_link_action
          busy -> R.string.auth_v2_google_progress
          else -> R.string.auth_v2_google_continue
        }
      ),
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold
    )
  }
}
