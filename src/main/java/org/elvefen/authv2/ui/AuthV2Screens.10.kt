package org.elvefen.authv2.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.elvefen.authv2.domain.AuthGoogleStatus
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.OtpProviderCatalogState
import org.elvefen.authv2.domain.OtpRequestStatus
import org.elvefen.authv2.domain.PremiumPurchaseUiStatus
import org.thoughtcrime.securesms.R
import java.util.Locale

@Composable
internal fun PhoneProviderAction(
  state: AuthV2State,
  enabled: Boolean,
  onIntent: (AuthV2Intent) -> Unit,
) {
  // Any premium purchase state other than IDLE takes over the action slot and returns early, so it
  // wins over OTP requests and the provider catalog.
  if (state.premiumPurchaseStatus != PremiumPurchaseUiStatus.IDLE) {
    when (state.premiumPurchaseStatus) {
      PremiumPurchaseUiStatus.STARTING,
      PremiumPurchaseUiStatus.AWAITING_GOOGLE_PLAY,
      PremiumPurchaseUiStatus.PENDING,
      PremiumPurchaseUiStatus.PROCESSING -> PremiumProgressButton(state.premiumPurchaseStatus)
      PremiumPurchaseUiStatus.RECOVERABLE -> {
        AuthPrimaryButton(
          text = stringResource(R.string.auth_v2_premium_retry),
          onClick = { onIntent(AuthV2Intent.RetryPremiumPurchase) },
          enabled = enabled,
        )
      }
      PremiumPurchaseUiStatus.ACTIVE_AWAITING_OTP_RETRY -> {
        AuthPrimaryButton(
          text = stringResource(R.string.auth_v2_otp_request_retry),
          onClick = { onIntent(AuthV2Intent.RetryOtpAfterPremiumActivation) },
          enabled = enabled,
        )
      }
      // Never reached inside this branch, but the when must list every status.
      PremiumPurchaseUiStatus.IDLE -> Unit
    }
    return
  }

  if (state.otpRequestStatus == OtpRequestStatus.REQUESTING) {
    RequestingOtpButton()
    return
  }

  val confirmed = state.confirmedE164 != null
  when (val catalogState = state.providerCatalog) {
    OtpProviderCatalogState.Loading,
    OtpProviderCatalogState.NotRequested -> AuthPrimaryButton(
      text = stringResource(R.string.auth_v2_phone_next),
      onClick = { onIntent(AuthV2Intent.SubmitPhone) },
      enabled = false,
    )
    // Retrying the catalog is offered only after the number is confirmed; before that, the
    // disabled Next button stays.
    OtpProviderCatalogState.Unavailable -> {
      if (confirmed) {
        AuthPrimaryButton(
          text = stringResource(R.string.auth_v2_phone_retry_providers),
          onClick = { onIntent(AuthV2Intent.RetryProviderCatalog) },
          enabled = enabled,
        )
      } else {
        AuthPrimaryButton(
          text = stringResource(R.string.auth_v2_phone_next),
          onClick = { onIntent(AuthV2Intent.SubmitPhone) },
          enabled = false,
        )
      }
    }
    is OtpProviderCatalogState.Ready -> {
      val options = catalogState.catalog.options
      // With exactly one provider, its own button is shown; it still needs a confirmed number to
      // be enabled.
      if (options.size == 1) {
        val option = options.single()
        ProviderActionButton(
          option = option,
          enabled = enabled && confirmed,
          onClick = { onIntent(AuthV2Intent.SubmitPhone) },
        )
      } else {
        // An empty catalog also lands here, and the size check keeps the button disabled.
        AuthPrimaryButton(
          text = stringResource(R.string.auth_v2_phone_next),
          onClick = { onIntent(AuthV2Intent.SubmitPhone) },
          enabled = enabled && confirmed && options.size > 1,
        )
      }
    }
  }
}

/**
 * STARTING and AWAITING_GOOGLE_PLAY share the starting text.
 */
@Composable
private fun PremiumProgressButton(status: PremiumPurchaseUiStatus) {
  AuthPrimaryButton(
    text = stringResource(
      when (status) {
        PremiumPurchaseUiStatus.PENDING -> R.string.auth_v2_premium_pending
        PremiumPurchaseUiStatus.PROCESSING -> R.string.auth_v2_premium_processing
        else -> R.string.auth_v2_premium_starting
      },
    ),
    onClick = {},
    loading = true,
  )
}

@Composable
private fun RequestingOtpButton() {
  AuthPrimaryButton(
    text = stringResource(R.string.auth_v2_otp_requesting),
    onClick = {},
    loading = true,
  )
}

/**
 * RECOVERABLE and ACTIVE_AWAITING_OTP_RETRY are not in this set, so the phone field stays editable
 * while a retry is offered.
 */
private fun AuthV2State.isPhoneEntryLocked(): Boolean {
  return passkeyStatus.isBusy ||
    googleStatus in setOf(AuthGoogleStatus.AWAITING_SYSTEM_UI, AuthGoogleStatus.SUBMITTING) ||
    otpRequestStatus == OtpRequestStatus.REQUESTING ||
    premiumPurchaseStatus in setOf(
      PremiumPurchaseUiStatus.STARTING,
      PremiumPurchaseUiStatus.AWAITING_GOOGLE_PLAY,
      PremiumPurchaseUiStatus.PENDING,
      PremiumPurchaseUiStatus.PROCESSING,
    )
}

private fun AuthPasskeyStatus.loginProgressTextResource(): Int = when (this) {
  AuthPasskeyStatus.AWAITING_SYSTEM_UI -> R.string.auth_v2_phone_passkey_confirming
  AuthPasskeyStatus.COMPLETING -> R.string.auth_v2_phone_passkey_completing
  else -> R.string.auth_v2_phone_passkey_preparing
}

private fun countryFlag(regionCode: String): String {
  // The region must be exactly two letters after upper-casing. For example, "us" becomes 0x1F1FA
  // and 0x1F1F8 (U is 20 past A, S is 18).
  val region = regionCode.uppercase(Locale.ROOT).takeIf { it.length == 2 && it.all(Char::isLetter) }
  if (region == null) return "🌐"
  // Each letter maps to its regional indicator symbol; the pair renders as a flag.
  return region.map { String(Character.toChars(it.code - 'A'.code + 0x1F1E6)) }.joinToString("")
}
