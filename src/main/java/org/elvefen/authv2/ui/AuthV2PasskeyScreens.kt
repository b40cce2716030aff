/*
 * Renders the two optional credential steps, creating a passkey and linking a Google account, as
 * stateless Compose screens driven entirely by AuthV2State. Each screen puts a hero tile, a title,
 * a subtitle and a benefit card in the body of AuthAdaptiveScreen, with a primary action and a
 * skip button in the footer. Every user action goes out as an AuthV2Intent through onIntent. The
 * AuthPasskeyStatus extensions at the end sort statuses into busy, retryable and error-message
 * groups, and these groups decide button labels, whether buttons are enabled, and what the error
 * sheet shows.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.authv2.domain.AuthGoogleStatus
import org.elvefen.authv2.domain.AuthPasskeyStatus
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2State
import org.thoughtcrime.securesms.R

@Composable
fun PasskeyCreateScreen(
  state: AuthV2State,
  onIntent: (AuthV2Intent) -> Unit
) {
  val colors = authV2Colors()
  // Busy means PREPARING, AWAITING_SYSTEM_UI or COMPLETING, and it disables both footer buttons,
  // so neither create nor skip can be sent while a creation is in progress.
  val busy = state.passkeyStatus.isBusy()
  // The primary button is enabled only when not busy and the status is IDLE or one of the five
  // retryable statuses; for example, LIMIT_REACHED or RATE_LIMITED leaves only the skip button
  // active.
  val canRetry = state.passkeyStatus.canRetryPasskeyCreation()

  AuthAdaptiveScreen(
    bodyPadding = PaddingValues(start = 24.dp, top = 14.dp, end = 24.dp, bottom = 16.dp),
    footerPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 22.dp),
    footer = {
      AuthPrimaryButton(
        text = stringResource(
          when {
            // Label precedence: busy shows the creating text, DELIVERY_UNKNOWN or
            // RETRYABLE_COMPLETION shows retry, and any other status, including the retryable
            // FAILED or UNAVAILABLE, keeps the create label while the button is enabled.
            busy -> R.string.auth_v2_passkey_creating
            state.passkeyStatus.requiresExactCompletionRetry() ->
              R.string.auth_v2_passkey_retry
            else -> R.string.auth_v2_passkey_create_action
          }
        ),
        onClick = { onIntent(AuthV2Intent.CreatePasskey) },
        enabled = !busy &&
          (state.passkeyStatus == AuthPasskeyStatus.IDLE || canRetry),
        loading = busy
      )

      TextButton(
        onClick = { onIntent(AuthV2Intent.SkipPasskeyCreation) },
        enabled = !busy,
        modifier = Modifier
          .fillMaxWidth()
          .height(50.dp)
      ) {
        Text(
          text = stringResource(R.string.auth_v2_passkey_skip),
          color = colors.textSecondary
        )
      }
    }
  ) {
    PasskeyHero()
    Spacer(Modifier.height(18.dp))
    Text(
      text = stringResource(R.string.auth_v2_passkey_create_title),
      color = colors.textPrimary,
      fontSize = 24.sp,
      lineHeight = 29.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(8.dp))
    Text(
      text = stringResource(R.string.auth_v2_passkey_create_subtitle),
      color = colors.textSecondary,
      fontSize = 14.sp,
      lineHeight = 20.sp,
      textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(22.dp))
    PasskeyBenefits()
    Spacer(Modifier.height(16.dp))
  }

  // A non-null message is needed as well as the visibility flag, so IDLE or busy statuses, which
  // map to null, never open the sheet even if the flag is still set.
  val errorMessage = state.passkeyStatus.creationErrorMessageResource()
  if (state.isPasskeyCreationErrorVisible && errorMessage != null) {
    // The retry label and its handler are gated by the same canRetry check, so both are set or
    // both are null. For EXPIRED, LIMIT_REACHED, NO_CREDENTIAL or RATE_LIMITED the sheet offers
    // only skip and dismiss.
    AuthMethodErrorSheet(
      title = stringResource(R.string.auth_v2_passkey_creation_error_title),
      message = stringResource(errorMessage),
      primaryActionText = if (canRetry) {
        stringResource(R.string.auth_v2_passkey_retry)
      } else {
        null
      },
      secondaryActionText = stringResource(R.string.auth_v2_passkey_skip),
      onPrimaryAction = if (canRetry) {
        { onIntent(AuthV2Intent.CreatePasskey) }
      } else {
        null
      },
      onSecondaryAction = { onIntent(AuthV2Intent.SkipPasskeyCreation) },
      onDismiss = { onIntent(AuthV2Intent.DismissPasskeyCreationError) }
    )
  }
}

/**
 * Draws a 92dp rounded card tile with a tinted lock icon; the icon's null contentDescription marks
 * it as decorative for accessibility services.
 */
@Composable
private fun PasskeyHero() {
  val colors = authV2Colors()
  Box(
    modifier = Modifier
      .size(92.dp)
      .background(colors.card, RoundedCornerShape(24.dp))
      .border(1.dp, colors.cardOutline, RoundedCornerShape(24.dp)),
    contentAlignment = Alignment.Center
  ) {
    Icon(
      painter = painterResource(R.drawable.ic_lock_40),
      contentDescription = null,
      tint = colors.primary,
      modifier = Modifier.size(58.dp)
    )
  }
}

/**
 * Passes three title and detail string-resource pairs to CredentialBenefits, in display order.
 */
@Composable
private fun PasskeyBenefits() {
  CredentialBenefits(
    listOf(
      R.string.auth_v2_passkey_benefit_fast to
        R.string.auth_v2_passkey_benefit_fast_detail,
      R.string.auth_v2_passkey_benefit_secure to
        R.string.auth_v2_passkey_benefit_secure_detail,
      R.string.auth_v2_passkey_benefit_sync to
        R.string.auth_v2_passkey_benefit_sync_detail
    )
  )
}

@Composable
fun GoogleLinkScreen(
  state: AuthV2State,
  onIntent: (AuthV2Intent) -> Unit
) {
  val colors = authV2Colors()
  // Only AWAITING_SYSTEM_UI and SUBMITTING count as busy here; while busy, both the Google button
  // and the skip button are disabled.
  val busy = state.googleStatus == AuthGoogleStatus.AWAITING_SYSTEM_UI ||
    state.googleStatus == AuthGoogleStatus.SUBMITTING

  AuthAdaptiveScreen(
    bodyPadding = PaddingValues(start = 24.dp, top = 14.dp, end = 24.dp, bottom = 16.dp),
    footerPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 22.dp),
    footer = {
      GoogleAuthenticationButton(
        status = state.googleStatus,
        enabled = !busy,
        mode = GoogleAuthenticationButtonMode.LINK,
        onClick = { onIntent(AuthV2Intent.LinkGoogle) }
      )
      TextButton(
        onClick = { onIntent(AuthV2Intent.SkipGoogleLink) },
        enabled = !busy,
        modifier = Modifier
          .fillMaxWidth()
          .height(50.dp)
      ) {
        Text(
          text = stringResource(R.string.auth_v2_google_link_skip),
          color = colors.textSecondary
        )
      }
    }
  ) {
    GoogleLinkHero()
    Spacer(Modifier.height(18.dp))
    Text(
      text = stringResource(R.string.auth_v2_google_link_title),
      color = colors.textPrimary,
      fontSize = 24.sp,
      lineHeight = 29.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(8.dp))
    Text(
      text = stringResource(R.string.auth_v2_google_link_subtitle),
      color = colors.textSecondary,
      fontSize = 14.sp,
      lineHeight = 20.sp,
      textAlign = TextAlign.Center
    )
    Spacer(Modifier.height(22.dp))
    CredentialBenefits(
      listOf(
        R.string.auth_v2_google_link_benefit_login to
          R.string.auth_v2_google_link_benefit_login_detail,
        R.string.auth_v2_google_link_benefit_confirmation to
          R.string.auth_v2_google_link_benefit_confirmation_detail,
        R.string.auth_v2_google_link_benefit_sync to
          R.string.auth_v2_google_link_benefit_sync_detail
      )
    )
    Spacer(Modifier.height(16.dp))
  }

  // The sheet depends only on the visibility flag, not on the status. Its retry sends the same
  // LinkGoogle intent as the main button.
  if (state.isGoogleLoginErrorVisible) {
    GoogleAuthenticationErrorSheet(
      status = state.googleStatus,
      onRetry = { onIntent(AuthV2Intent.LinkGoogle) },
      onDismiss = { onIntent(AuthV2Intent.DismissGoogleLoginError) }
    )
  }
}

/**
 * Uses the same framed tile as PasskeyHero, but draws the logo with Image rather than Icon, so no
 * tint is applied and the drawable keeps its own colors.
 */
@Composable
private fun GoogleLinkHero() {
  val colors = authV2Colors()
  Box(
    modifier = Modifier
      .size(92.dp)
      .background(colors.card, RoundedCornerShape(24.dp))
      .border(1.dp, colors.cardOutline, RoundedCornerShape(24.dp)),
    contentAlignment = Alignment.Center
  ) {
    Image(
      painter = painterResource(R.drawable.google_logo),
      contentDescription = null,
      modifier = Modifier.size(52.dp)
    )
  }
}

/**
 * Each item is a title and detail pair of string-resource IDs, destructured per row; every row
 * gets a check badge on a 12%-alpha primary circle, with the two texts beside it.
 */
@Composable
private fun CredentialBenefits(items: List<Pair<Int, Int>>) {
  val colors = authV2Colors()

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(colors.card, RoundedCornerShape(20.dp))
      .border(1.dp, colors.cardOutline, RoundedCornerShape(20.dp))
      .padding(horizontal = 18.dp, vertical = 4.dp),
    horizontalAlignment = Alignment.Start
  ) {
    items.forEachIndexed { index, (title, detail) ->
      Row(
        modifier = Modifier.padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Box(
          modifier = Modifier
            .size(28.dp)
            .background(colors.primary.copy(alpha = 0.12f), CircleShape),
          contentAlignment = Alignment.Center
        ) {
          Icon(
            painter = painterResource(R.drawable.ic_auth_check_24),
            contentDescription = null,
            tint = colors.primary,
            modifier = Modifier.size(14.dp)
          )
        }
        Column(modifier = Modifier.padding(start = 12.dp)) {
          Text(
            text = stringResource(title),
            color = colors.textPrimary,
            fontSize = 14.sp,
            lineHeight = 18.sp,
            fontWeight = FontWeight.Medium
          )
          Text(
            text = stringResource(detail),
            color = colors.textSecondary,
            fontSize = 12.sp,
            lineHeight = 16.sp
          )
        }
      }
      // Dividers go only between rows: with three items lastIndex is 2, so dividers follow indexes
      // 0 and 1; a single item gets none, and an empty list leaves just the padded card.
      if (index < items.lastIndex) {
        HorizontalDivider(
          thickness = 0.5.dp,
          color = colors.cardOutline
        )
      }
    }
  }
}

/**
 * Composes nothing for statuses with no message, such as IDLE or the busy ones, because the null
 * branch returns early. Compact mode shrinks the text and top padding. FAILED here uses the
 * general failure string, while the creation sheet uses the creation-specific one.
 */
@Composable
fun PasskeyStatusText(status: AuthPasskeyStatus, compact: Boolean = false) {
  val colors = authV2Colors()
  val message = when (status) {
    AuthPasskeyStatus.RETRYABLE_COMPLETION ->
      R.string.auth_v2_passkey_service_unavailable
    AuthPasskeyStatus.NO_CREDENTIAL -> R.string.auth_v2_passkey_no_credential
    AuthPasskeyStatus.UNAVAILABLE -> R.string.auth_v2_passkey_unavailable
    AuthPasskeyStatus.RATE_LIMITED -> R.string.auth_v2_passkey_rate_limited
    AuthPasskeyStatus.CEREMONY_EXPIRED ->
      R.string.auth_v2_passkey_ceremony_expired
    AuthPasskeyStatus.EXPIRED -> R.string.auth_v2_passkey_expired
    AuthPasskeyStatus.LIMIT_REACHED -> R.string.auth_v2_passkey_limit_reached
    AuthPasskeyStatus.DELIVERY_UNKNOWN ->
      R.string.auth_v2_passkey_delivery_unknown
    AuthPasskeyStatus.FAILED -> R.string.auth_v2_passkey_failed
    else -> null
  } ?: return

  Text(
    text = stringResource(message),
    color = colors.danger,
    fontSize = if (compact) 12.sp else 13.sp,
    lineHeight = if (compact) 16.sp else 18.sp,
    textAlign = TextAlign.Center,
    modifier = Modifier.padding(top = if (compact) 6.dp else 16.dp)
  )
}

/**
 * Groups the three in-progress statuses; PasskeyCreateScreen uses it to disable its buttons and to
 * show the loading label.
 */
fun AuthPasskeyStatus.isBusy(): Boolean {
  return this == AuthPasskeyStatus.PREPARING ||
    this == AuthPasskeyStatus.AWAITING_SYSTEM_UI ||
    this == AuthPasskeyStatus.COMPLETING
}

/**
 * Picks the two statuses for which the create button's label switches to retry. Both also pass
 * canRetryPasskeyCreation, so the retry label always comes with an enabled button.
 */
fun AuthPasskeyStatus.requiresExactCompletionRetry(): Boolean {
  return this == AuthPasskeyStatus.DELIVERY_UNKNOWN ||
    this == AuthPasskeyStatus.RETRYABLE_COMPLETION
}

/**
 * Lists the five statuses for which the sheet offers retry and the create button stays enabled;
 * the remaining error statuses only allow skip.
 */
private fun AuthPasskeyStatus.canRetryPasskeyCreation(): Boolean {
  return this == AuthPasskeyStatus.UNAVAILABLE ||
    this == AuthPasskeyStatus.CEREMONY_EXPIRED ||
    this == AuthPasskeyStatus.DELIVERY_UNKNOWN ||
    this == AuthPasskeyStatus.RETRYABLE_COMPLETION ||
    this == AuthPasskeyStatus.FAILED
}

/**
 * Maps nine error statuses to sheet messages and returns null for the rest, which keeps the
 * creation error sheet hidden. NO_CREDENTIAL and RATE_LIMITED have messages but are not retryable.
 */
private fun AuthPasskeyStatus.creationErrorMessageResource(): Int? {
  return when (this) {
    AuthPasskeyStatus.UNAVAILABLE -> R.string.auth_v2_passkey_unavailable
    AuthPasskeyStatus.CEREMONY_EXPIRED ->
      R.string.auth_v2_passkey_ceremony_expired
    AuthPasskeyStatus.EXPIRED -> R.string.auth_v2_passkey_expired
    AuthPasskeyStatus.LIMIT_REACHED -> R.string.auth_v2_passkey_limit_reached
    AuthPasskeyStatus.DELIVERY_UNKNOWN ->
      R.string.auth_v2_passkey_delivery_unknown
    AuthPasskeyStatus.RETRYABLE_COMPLETION ->
      R.string.auth_v2_passkey_service_unavailable
    AuthPasskeyStatus.FAILED -> R.string.auth_v2_passkey_creation_failed
    AuthPasskeyStatus.NO_CREDENTIAL -> R.string.auth_v2_passkey_no_credential
    AuthPasskeyStatus.RATE_LIMITED -> R.string.auth_v2_passkey_rate_limited
    else -> null
  }
}
