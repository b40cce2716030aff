/*
 * Renders the phone-number step of sign-in: a country row, a number field, a submit button, a
 * Google sign-in button and optional passkey sign-in, plus whichever confirmation, provider,
 * premium or error overlays the state flags ask for. PhoneScreen is stateless apart from the caret
 * range and a layout-ready flag, draws everything from AuthV2State, and reports every user action
 * as an AuthV2Intent through onIntent. The number field shows only state.nationalNumber, so typed
 * text appears once the caller's new state comes back. parseProviderColor turns a hex string into
 * a Color and falls back on anything it cannot read.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.authv2.domain.AuthGoogleStatus
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.OtpProviderCatalogState
import org.elvefen.authv2.domain.OtpRequestStatus
import org.elvefen.authv2.domain.PremiumPurchaseUiStatus
import org.thoughtcrime.securesms.R
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.elvefen.authv2.domain.OtpProviderOption

/**
 * The opt-in is needed for WindowInsets.isImeVisible. Overlays are drawn after the main screen and
 * each is gated only by its own flag, so two can be composed at once.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PhoneScreen(
  state: AuthV2State,
  onIntent: (AuthV2Intent) -> Unit
) {
  val colors = authV2Colors()
  val source = remember { MutableInteractionSource() }
  // The inline spinner appears only for a passkey sign-in the user started; an automatic attempt
  // that is busy still disables the submit button without showing it.
  val passkeyBusy = !state.isPasskeyLoginAutomatic && state.passkeyStatus.isBusy()
  // When true, this hides the passkey status text, blocks autofocus of the number field, and opens
  // the passkey not-linked sheet at the end of the screen.
  val passkeyUnavailable = state.passkeyStatus.showsNotLinkedSheet()
  val entryLocked = state.isPhoneEntryLocked()
  val phoneFocusRequester = remember { FocusRequester() }
  // Set once the phone field has been laid out and can take focus.
  var ready by remember { mutableStateOf(false) }
  // The caret range is remembered per region code, so picking another country resets it to the end
  // of the current number.
  val countryCode = state.country.regionCode
  var nationalNumberValue by remember(countryCode) {
    mutableStateOf(TextRange(state.nationalNumber.length))
  }
  val keyboardController = LocalSoftwareKeyboardController.current
  // Read on every recomposition and used to hide the Google sign-in block in the footer while the
  // keyboard is open.
  val imeVisible = WindowInsets.isImeVisible

  // Keyed on the flag, so the intent is sent when it turns true and again only after it goes false
  // and back to true, or when the screen re-enters composition.
  LaunchedEffect(state.shouldLaunchAutomaticPasskeyLogin) {
    if (state.shouldLaunchAutomaticPasskeyLogin) onIntent(AuthV2Intent.AttemptAutomaticPasskeyLogin)
  }

  // Re-runs whenever readiness, the lock or any overlay flag changes. It focuses the number field
  // and shows the keyboard only once the field is laid out and nothing else claims the screen, so
  // closing the last open sheet brings the keyboard back.
  LaunchedEffect(
    ready,
    entryLocked,
    state.shouldLaunchAutomaticPasskeyLogin,
    state.isPhoneConfirmationVisible,
    state.isProviderSheetVisible,
    state.isPremiumRequiredSheetVisible,
    state.isGoogleLoginErrorVisible,
    passkeyUnavailable
  ) {
    if (ready && !entryLocked && !state.shouldLaunchAutomaticPasskeyLogin && !state.isPhoneConfirmationVisible && !state.isProviderSheetVisible && !state.isPremiumRequiredSheetVisible && !state.isGoogleLoginErrorVisible && !passkeyUnavailable) {
      phoneFocusRequester.requestFocus()
      keyboardController?.show()
    }
  }

  AuthAdaptiveScreen(
    body = {
      Spacer(Modifier.height(28.dp))
      Text(
        text = stringResource(R.string.auth_v2_phone_title),
        color = colors.textPrimary,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text = stringResource(R.string.auth_v2_phone_enter_number),
        color = colors.textPrimary,
        fontSize = 15.sp,
        lineHeight = 20.sp,
        textAlign = TextAlign.Center
      )

      if (state.isPasskeySupported) {
        // The whole row is one tap target without ripple; it is disabled only by the entry lock,
        // not by a busy passkey status.
        Row(
          modifier = Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = !entryLocked
          ) { onIntent(AuthV2Intent.OpenPasskeyLogin) },
          verticalAlignment = Alignment.CenterVertically
        ) {
          if (passkeyBusy) {
            CircularProgressIndicator(
              modifier = Modifier.size(14.dp),
              color = colors.primary,
              strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
            Text(
              text = stringResource(state.passkeyStatus.loginProgressTextResource()),
              color = colors.primary,
              fontSize = 15.sp,
              lineHeight = 20.sp,
              fontWeight = FontWeight.Medium
            )
          } else {
            Text(
              text = stringResource(R.string.auth_v2_phone_passkey_prefix),
              color = colors.textPrimary,
              fontSize = 15.sp,
              lineHeight = 20.sp
            )
            Text(
              text = stringResource(R.string.auth_v2_phone_passkey_action),
              color = colors.primary,
              fontSize = 15.sp,
              lineHeight = 20.sp
            )
          }
        }
        // The status line is skipped while the not-linked sheet is open, so that state has a
        // single message.
        if (!passkeyUnavailable) PasskeyStatusText(state.passkeyStatus, true)
      }

      Spacer(Modifier.height(30.dp))
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(20.dp))
          .background(colors.card)
          .border(1.dp, colors.cardOutline, RoundedCornerShape(20.dp))
          .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Top
      ) {
        // The country row dispatches OpenCountryPicker and shares the screen-level interaction
        // source; the picker itself is handled outside this screen.
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(
              interactionSource = source,
              indication = null,
              enabled = !entryLocked
            ) {
              onIntent(AuthV2Intent.OpenCountryPicker)
            },
          verticalAlignment = Alignment.CenterVertically
        ) {
          Text(
            text = stringResource(R.string.auth_v2_country_row_label),
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 15.sp
          )
          // The flag is derived from the region code, while the name beside it comes from the
          // country's displayName.
          Text(text = countryFlag(state.country.regionCode), fontSize = 20.sp)
          Spacer(Modifier.size(8.dp))
          Text(
            text = state.country.displayName,
            color = colors.textPrimary,
            fontSize = 15.sp
          )
          Spacer(Modifier.size(8.dp))
          Icon(
            painter = painterResource(R.drawable.ic_baseline_chevron_right_24),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.chevron
          )
        }

        Box(
          modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.divider)
        )

        Row(
          modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .background(Color.Transparent),
          verticalAlignment = Alignment.CenterVertically
        ) {
          // The calling code is shown as a fixed prefix and is not part of the editable text.
          Text(
            text = "+${state.country.callingCode}",
            color = colors.textPrimary,
            fontSize = 17.sp
          )
          Spacer(Modifier.size(12.dp))

          // The remembered range can be longer than the text after the state rewrites or shortens
          // the number, so both ends are clamped: a range of (9,9) with a state number of "55512"
          // becomes (5,5).
          val safeStart = nationalNumberValue.start.coerceIn(0, state.nationalNumber.length)
          val safeEnd = nationalNumberValue.end.coerceIn(0, state.nationalNumber.length)
          val tfv = TextFieldValue(
            text = state.nationalNumber,
            selection = TextRange(safeStart, safeEnd)
          )

          // onGloballyPositioned sets ready on the first layout, which lets the autofocus effect
          // run. The field is controlled: its text always comes from the state, and only the caret
          // range is kept locally.
          BasicTextField(
            value = tfv,
            onValueChange = { value ->
              // Keep the selection in digit positions of the entered text.
              nationalNumberValue = TextRange(
                value.text.digitOffset(value.selection.start),
                value.text.digitOffset(value.selection.end)
              )
              if (value.text != state.nationalNumber) {
                // Moving only the cursor changes the selection but not the text, so no intent is
                // sent for it.
                onIntent(AuthV2Intent.ChangeNationalNumber(value.text))
              }
            },
            modifier = Modifier
              .weight(1f)
              .authBringIntoViewOnFocus()
              .focusRequester(phoneFocusRequester)
              .onGloballyPositioned { ready = true }
              .onFocusChanged { focusState ->
                if (focusState.isFocused) {
                  // Gaining focus always moves the caret to the end, for example offset 7 for
                  // "5551234", whatever the user tapped.
                  nationalNumberValue = TextRange(state.nationalNumber.length)
                }
              }
              .background(Color.Transparent),
            enabled = !entryLocked,
            singleLine = true,
            textStyle = TextStyle(color = colors.textPrimary, fontSize = 17.sp),
            keyboardOptions = KeyboardOptions(
              keyboardType = KeyboardType.Phone
            ),
            cursorBrush = SolidColor(colors.primary)
          )
        }
      }

      Spacer(Modifier.height(12.dp))
      val channelUnavailable = state.confirmedE164 != null && state.providerCatalog == OtpProviderCatalogState.Unavailable
      val channelEmpty = (state.providerCatalog as? OtpProviderCatalogState.Ready)?.catalog?.options?.isEmpty() == true
      val errorText = when {
        // The first match wins: a request status from RATE_LIMITED to PROVIDER_UNAVAILABLE takes
        // precedence over everything else, and the provider hint from phoneDeliveryHint appears
        // only when no error case applies.
        state.otpRequestStatus == OtpRequestStatus.RATE_LIMITED -> stringResource(R.string.auth_v2_otp_request_rate_limited)
        state.otpRequestStatus == OtpRequestStatus.NETWORK_UNAVAILABLE -> stringResource(R.string.auth_v2_otp_request_network_unavailable)
        state.otpRequestStatus == OtpRequestStatus.SERVICE_UNAVAILABLE -> stringResource(R.string.auth_v2_otp_request_service_unavailable)
        state.otpRequestStatus == OtpRequestStatus.PROVIDER_UNAVAILABLE -> stringResource(R.string.auth_v2_otp_request_provider_unavailable)
        // A recoverable premium purchase outranks the DISABLED, REJECTED and PROTOCOL_FAILURE
        // messages and the channel messages, but not the four status cases above it.
        state.premiumPurchaseStatus == PremiumPurchaseUiStatus.RECOVERABLE -> stringResource(R.string.auth_v2_premium_recoverable)
        state.otpRequestStatus == OtpRequestStatus.DISABLED -> stringResource(R.string.auth_v2_otp_request_disabled)
        state.otpRequestStatus == OtpRequestStatus.REJECTED || state.otpRequestStatus == OtpRequestStatus.PROTOCOL_FAILURE -> stringResource(R.string.auth_v2_otp_request_failed)
        // Counts as unavailable only after a number has been confirmed (confirmedE164 is set) and
        // the catalog state is Unavailable.
        channelUnavailable -> stringResource(R.string.auth_v2_channel_unavailable)
        // True only for a Ready catalog with zero options; any other catalog state never matches.
        // The text colour depends only on channelUnavailable and on whether the status is IDLE or
        // REQUESTING.
        channelEmpty -> stringResource(R.string.auth_v2_channel_empty)
        else -> phoneDeliveryHint(state)
      }
      Text(
        text = errorText,
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 4.dp),
        color = if (!channelUnavailable && state.otpRequestStatus in setOf(OtpRequestStatus.IDLE, OtpRequestStatus.REQUESTING)) colors.textSecondary else colors.danger,
        fontSize = 12.5.sp,
        lineHeight = 17.sp
      )
      Spacer(Modifier.height(12.dp))
    },
    footer = {
      Button(
        modifier = Modifier.fillMaxWidth().height(52.dp),
        onClick = { onIntent(AuthV2Intent.SubmitPhone) },
        enabled = state.nationalNumber.isNotBlank() && !entryLocked && !state.shouldLaunchAutomaticPasskeyLogin && !state.passkeyStatus.isBusy(),
        colors = ButtonDefaults.buttonColors(
          containerColor = colors.primary,
          disabledContainerColor = colors.primary.copy(alpha = 0.45f),
          contentColor = Color.White,
          disabledContentColor = Color.White.copy(alpha = 0.72f)
        ),
        shape = RoundedCornerShape(16.dp)
      ) {
        // The button is enabled only with a non-blank number, no entry lock, no pending automatic
        // passkey sign-in and no busy passkey status; tapping it sends SubmitPhone.
        Text(
          text = stringResource(R.string.auth_v2_continue_with_code),
          fontWeight = FontWeight.SemiBold,
          fontSize = 15.sp
        )
      }
      // The Google sign-in of the phone step (PhoneScreenContent's), hidden while the keyboard is shown.
      if (!imeVisible) {
        // All four footer items below the submit button disappear while the keyboard is visible.
        Spacer(Modifier.height(12.dp))
        AuthMethodDivider()
        Spacer(Modifier.height(12.dp))
        GoogleAuthenticationButton(
          status = state.googleStatus,
          enabled = !entryLocked,
          mode = GoogleAuthenticationButtonMode.SIGN_IN,
          onClick = { onIntent(AuthV2Intent.OpenGoogleLogin) }
        )
      }
    },
    bodyPadding = PaddingValues(
      start = 20.dp,
      top = 24.dp,
      end = 20.dp,
      bottom = 12.dp
    ),
    footerPadding = PaddingValues(
      start = 20.dp,
      top = 8.dp,
      end = 20.dp,
      bottom = 24.dp
    )
  )

  // The number shown falls back from the formatted display number to the raw E.164 value, then to
  // an empty string.
  if (state.isPhoneConfirmationVisible) {
    PhoneConfirmationDialog(
      displayNumber = state.confirmedDisplayNumber ?: state.confirmedE164 ?: "",
      onEdit = { onIntent(AuthV2Intent.EditPhone) },
      onConfirm = { onIntent(AuthV2Intent.ConfirmPhone) }
    )
  }

  // Retry and selection go out as intents, and the sheet reads the catalog from the full state.
  if (state.isProviderSheetVisible) {
    ProviderSelectionSheet(
      state = state,
      onDismiss = { onIntent(AuthV2Intent.DismissProviderSheet) },
      onRetry = { onIntent(AuthV2Intent.RetryProviderCatalog) },
      onSelect = { onIntent(AuthV2Intent.SelectProvider(it)) }
    )
  }

  // The selected option is looked up by id in a Ready catalog. Its title prefers providerName,
  // then title, and is empty when the catalog is not Ready or no option matches.
  if (state.isPremiumRequiredSheetVisible) {
    val selectedProvider = (state.providerCatalog as? OtpProviderCatalogState.Ready)
      ?.catalog
      ?.options
      ?.firstOrNull { it.id == state.selectedProviderId }
    val catalog = (state.providerCatalog as? OtpProviderCatalogState.Ready)?.catalog
    // hasSelectableAlternativeTo decides whether the sheet can offer another provider; without a
    // Ready catalog this is false.
    val hasFreeProvider = catalog?.hasSelectableAlternativeTo(state.selectedProviderId) == true
    PremiumRequiredSheet(
      providerTitle = selectedProvider?.providerName ?: selectedProvider?.title ?: "",
      hasAlternativeProvider = hasFreeProvider,
      onDismiss = { onIntent(AuthV2Intent.DismissPremiumRequiredSheet) },
      onChooseAnother = { onIntent(AuthV2Intent.ChooseAnotherProvider) },
      onBuy = { onIntent(AuthV2Intent.BuyPremium) }
    )
  }

  if (state.isGoogleLoginErrorVisible) {
    // An identity that is not linked gets the shared not-linked sheet. Every other Google status
    // gets the error sheet, whose retry reopens Google sign-in.
    if (state.googleStatus == AuthGoogleStatus.IDENTITY_NOT_LINKED) {
      AuthMethodNotLinkedSheet(kind = AuthMethodNotLinkedKind.GOOGLE, onReturnToSignIn = { onIntent(AuthV2Intent.DismissGoogleLoginError) })
    } else {
      GoogleAuthenticationErrorSheet(status = state.googleStatus, onRetry = { onIntent(AuthV2Intent.OpenGoogleLogin) }, onDismiss = { onIntent(AuthV2Intent.DismissGoogleLoginError) })
    }
  }

  if (passkeyUnavailable) {
    AuthMethodNotLinkedSheet(
      kind = AuthMethodNotLinkedKind.PASSKEY,
      onReturnToSignIn = { onIntent(AuthV2Intent.DismissPasskeyLoginError) }
    )
  }
}

/**
 * Asks the user to confirm the number before the code request goes on. Its title and both button
 * labels are fixed literal strings, not string resources.
 */
@Composable
private fun PhoneConfirmationDialog(
    displayNumber: String,
    onEdit: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = authV2Colors()
    // Tapping outside or pressing back calls onEdit, so dismissing the dialog means editing the
    // number, not confirming it.
    Dialog(
        onDismissRequest = onEdit,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // With the platform default width turned off, the Surface sets the width: it fills the
        // window minus 26 dp on each side, up to AUTH_V2_MAX_CONTENT_WIDTH.
        Surface(
            modifier = Modifier
                .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
                .fillMaxWidth()
                .padding(horizontal = 26.dp),
            shape = RoundedCornerShape(28.dp),
            color = colors.background,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "\u05d4\u05d0\u05dd \u05de\u05d6\u05d4\u05d4 \u05d4\u05de\u05e1\u05e4\u05e8 \u05e9\u05dc\u05da?",
                    color = colors.primary,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(colors.inputSurface)
                        .border(1.dp, colors.inputBorder, RoundedCornerShape(18.dp))
                        .padding(horizontal = 18.dp, vertical = 26.dp),
                ) {
                    // Long numbers wrap to a second line and then end in an ellipsis.
                    Text(
                        displayNumber,
                        color = colors.primary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Both buttons have weight 1, so they split the row equally around the 18 dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = onEdit,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = colors.cardSurface,
                            contentColor = colors.primary,
                        ),
                    ) {
                        Text("\u05e2\u05e8\u05d5\u05da", fontSize = 20.sp, fontWeight = FontWeight.Medium)
                    }
                    Spacer(Modifier.width(18.dp))
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.primary,
                            contentColor = colors.onPrimary,
                        ),
                    ) {
                        Text("\u05db\u05df", fontSize = 20.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}

// Accepts "RRGGBB" or "RRGGBBAA" (optional leading '#'); anything else yields the fallback.
internal fun parseProviderColor(value: String?, fallback: Color): Color {
    // A null value returns the fallback before any parsing; surrounding whitespace and a single
    // leading '#' are removed first.
    val raw = value?.trim()?.removePrefix("#") ?: return fallback
    return runCatching {
        // toULong throws on non-hex characters or values too large for 64 bits, and runCatching
        // turns any such failure into the fallback.
        val hex = raw.toULong(16)
        when (raw.length) {
            // Six digits are treated as opaque RGB: "1E88E5" becomes 0xFF1E88E5.
            6 -> Color((hex or 0xFF000000uL).toInt())
            // Eight digits are read with alpha last and moved into ARGB order: the low byte shifts
            // to the top and the rest shifts down, so "1E88E580" becomes 0x801E88E5.
            8 -> Color(((hex and 0xFFuL) shl 24 or (hex shr 8)).toInt())
            else -> fallback
        }
    }.getOrDefault(fallback)
}

/**
 * Passes only the option's id to the click handler, matching the String that the handler accepts.
 */
private fun providerButtonLambda(
    onProviderClick: (String) -> Unit,
    provider: OtpProviderOption,
) {
    onProviderClick(provider.id)
}
