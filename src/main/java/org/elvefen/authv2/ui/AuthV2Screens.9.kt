package org.elvefen.authv2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.authv2.domain.AuthGoogleStatus
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.OtpProviderCatalogState
import org.elvefen.authv2.domain.OtpProviderKind
import org.thoughtcrime.securesms.R

/**
 * The hint is drawn in the same Box under the field and only while the query is empty. The search
 * icon has no content description.
 */
@Composable
private fun SearchCountryBar(query: String, onQueryChange: (String) -> Unit, onBack: () -> Unit) { val colors = authV2Colors(); Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(56.dp), RoundedCornerShape(100.dp), colors.searchContainer) { Row(Modifier.fillMaxSize().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) { IconButton(onClick = onBack) { Icon(ImageVector.vectorResource(R.drawable.ic_arrow_start_24), stringResource(R.string.global_back), tint = colors.textPrimary) }; BasicTextField(query, onQueryChange, Modifier.weight(1f).background(Color.Transparent), textStyle = TextStyle(colors.textPrimary, 16.sp), singleLine = true, cursorBrush = SolidColor(colors.primary), decorationBox = { inner -> Box { if (query.isEmpty()) Text(stringResource(R.string.auth_v2_country_search_hint), color = colors.textSecondary, fontSize = 16.sp); inner() } }); Icon(painterResource(R.drawable.ic_search_24), null, Modifier.padding(12.dp), tint = colors.textSecondary) } } }

@Composable
private fun phoneDeliveryHint(state: AuthV2State): String {
  val options = (state.providerCatalog as? OtpProviderCatalogState.Ready)?.catalog?.options ?: return stringResource(R.string.auth_v2_phone_delivery_hint)
  // Any count above one shows the multiple-channel hint without naming a channel.
  if (options.size > 1) return stringResource(R.string.auth_v2_phone_delivery_hint_multiple)
  // singleOrNull gives null for an empty list, so a Ready catalog with no options falls back to
  // the generic hint, the same as a catalog that is not Ready.
  val option = options.singleOrNull() ?: return stringResource(R.string.auth_v2_phone_delivery_hint)
  return when (option.provider) {
    OtpProviderKind.SMS -> stringResource(R.string.auth_v2_phone_delivery_hint_sms)
    else -> stringResource(R.string.auth_v2_phone_delivery_hint_channel, option.providerName?.takeIf { it.isNotBlank() } ?: option.provider.fallbackDisplayName())
  }
}

/**
 * The when has no else branch, so adding an OtpProviderKind fails to compile until it gets a name
 * here.
 */
private fun OtpProviderKind.fallbackDisplayName(): String =
  when (this) {
    OtpProviderKind.SMS -> "SMS"
    OtpProviderKind.TELEGRAM -> "Telegram"
    OtpProviderKind.WHATSAPP -> "WhatsApp"
    OtpProviderKind.VIBER -> "Viber"
  }

/**
 * Only NO_CREDENTIAL and EXPIRED open the not-linked sheet; every other status returns false.
 */
private fun AuthPasskeyStatus.showsNotLinkedSheet(): Boolean =
  this in setOf(
    AuthPasskeyStatus.NO_CREDENTIAL,
    AuthPasskeyStatus.EXPIRED
  )

// Number of digits before the given (clamped) offset.
private fun String.digitOffset(rawOffset: Int): Int =
  take(rawOffset.coerceIn(0, length)).count(Char::isDigit)

@Composable
fun GoogleAuthenticationErrorSheet(status: AuthGoogleStatus, onRetry: () -> Unit, onDismiss: () -> Unit) {
  val body = when (status) {
    AuthGoogleStatus.NO_CREDENTIAL -> stringResource(R.string.auth_v2_google_error_no_credential)
    AuthGoogleStatus.FAILED -> stringResource(R.string.auth_v2_google_error_generic)
    AuthGoogleStatus.UNAVAILABLE -> stringResource(R.string.auth_v2_google_error_unavailable)
    AuthGoogleStatus.RATE_LIMITED -> stringResource(R.string.auth_v2_google_error_rate_limited)
    // Both statuses share the temporary-failure text.
    AuthGoogleStatus.DELIVERY_UNKNOWN,
    AuthGoogleStatus.RETRYABLE_COMPLETION -> stringResource(R.string.auth_v2_google_error_temporary)
    AuthGoogleStatus.IDENTITY_NOT_LINKED -> stringResource(R.string.auth_v2_google_error_not_linked)
    AuthGoogleStatus.FEDERATED_CONFLICT -> stringResource(R.string.auth_methods_error_google_conflict)
    AuthGoogleStatus.AUTHENTICATION_FAILED -> stringResource(R.string.auth_v2_google_error_authentication)
    // These states are not errors, but the exhaustive when needs a value for them, so they reuse
    // the generic message.
    AuthGoogleStatus.IDLE,
    AuthGoogleStatus.AWAITING_SYSTEM_UI,
    AuthGoogleStatus.SUBMITTING -> stringResource(R.string.auth_v2_google_error_generic)
  }
  // The secondary button and a dismiss both call onDismiss, so callers cannot tell them apart.
  AuthMethodErrorSheet(
    title = stringResource(R.string.auth_v2_google_error_title),
    body = body,
    primary = stringResource(R.string.auth_v2_google_retry),
    secondary = stringResource(R.string.auth_v2_google_other_method),
    onPrimary = onRetry,
    onSecondary = onDismiss,
    onDismiss = onDismiss
  )
}
