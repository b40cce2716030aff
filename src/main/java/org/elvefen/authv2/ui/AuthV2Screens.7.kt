package org.elvefen.authv2.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.elvefen.authv2.domain.OtpProviderKind
import org.elvefen.authv2.domain.OtpProviderOption
import org.thoughtcrime.securesms.R

// Shows the remote icon when a URL is present and loads fine, and falls back to a
// bundled drawable otherwise.
@Composable
private fun ProviderIcon(option: OtpProviderOption, tint: Color) {
  val iconUrl = option.iconUrl
  // Keyed on the URL so a new URL gets a fresh load attempt instead of staying on the fallback
  // after an earlier failure.
  var failed by remember(iconUrl) { mutableStateOf(false) }
  if (iconUrl != null && !failed) {
    AsyncImage(
      model = iconUrl,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      onError = { failed = true }
    )
  } else {
    // No else branch, so adding a provider kind stops compilation until it gets a bundled icon.
    val fallbackIcon = when (option.provider) {
      OtpProviderKind.TELEGRAM -> R.drawable.ic_auth_v2_provider_telegram_24
      OtpProviderKind.SMS -> R.drawable.ic_auth_v2_provider_sms_24
      OtpProviderKind.VIBER -> R.drawable.ic_auth_v2_provider_viber_24
      OtpProviderKind.WHATSAPP -> R.drawable.ic_auth_v2_provider_whatsapp_24
    }
    // Only the bundled icon is tinted; the remote image keeps its own colours.
    Icon(
      painter = painterResource(fallbackIcon),
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = tint
    )
  }
}
