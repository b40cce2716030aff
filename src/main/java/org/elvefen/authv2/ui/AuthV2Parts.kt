/*
 * Builds small Compose pieces for the auth v2 sheets, the code entry screen and the profile
 * picker: badges and sheet texts, code cells, resend and rate-limit labels, a preset avatar tile
 * and a press modifier. Apart from the press tracking in elveFenPressable, none of them holds
 * state. What they draw follows their parameters alone, and the caller places them and handles
 * their clicks.
 */
package org.elvefen.authv2.ui

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import org.thoughtcrime.securesms.avatar.ProfileAvatarCatalog
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.thoughtcrime.securesms.R

/*
 * Small parts of the auth v2 sheets and the code screen.
 */

/** Icons drawn in an AuthIconBadge. */
internal enum class AuthIcon(@DrawableRes val drawable: Int) {
  /**
   * The only icon so far; each entry holds a drawable resource id.
   */
  Warning(R.drawable.ic_auth_v2_warning_24),
}

/** An icon centred in a tinted circle; sizes in dp. */
@Composable
internal fun AuthIconBadge(icon: AuthIcon, tint: Color, accent: Color, size: Int, iconSize: Int) {
  // The sizes arrive as plain Ints and become dp here: size 64 with iconSize 32 gives a 32dp icon
  // in a 64dp circle. The icon has no content description, so it is decorative.
  Box(
    modifier = Modifier
      .size(size.dp)
      .background(accent, CircleShape),
    contentAlignment = Alignment.Center,
  ) {
    Icon(painterResource(icon.drawable), contentDescription = null, tint = tint, modifier = Modifier.size(iconSize.dp))
  }
}

@Composable
internal fun AuthSheetTitle(text: String, colors: AuthV2Colors) {
  Text(text, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 25.sp)
}

@Composable
internal fun AuthSheetDescription(text: String, colors: AuthV2Colors) {
  Text(text, color = colors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
}

/** The method's icon on the "not linked" sheet. */
@Composable
internal fun NotLinkedBadgeIcon(kind: AuthMethodNotLinkedKind, colors: AuthV2Colors) {
  // AuthMethodNotLinkedIcon gives back a composable, and the trailing parentheses draw it here.
  AuthMethodNotLinkedIcon(kind, colors)()
}

/** The check in the small circle on the corner of the "not linked" tile. */
@Composable
internal fun NotLinkedBadgeCheckmark(colors: AuthV2Colors, isDark: Boolean) {
  Box(
    modifier = Modifier
      .size(30.dp)
      .background(colors.primary.copy(alpha = if (isDark) 0.20f else 0.12f), CircleShape),
    contentAlignment = Alignment.Center,
  ) {
    Icon(painterResource(R.drawable.ic_auth_check_24), contentDescription = null, tint = colors.primary, modifier = Modifier.size(16.dp))
  }
}

/** Two numbered steps: sign in with the number first, then the step given. */
@Composable
internal fun SecondStepContent(stepTitle: String, stepDescription: String) {
  Column(
    modifier = Modifier.padding(16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Step one is fixed text from resources; only step two comes from the caller.
    NotLinkedStep(
      1,
      stringResource(R.string.auth_v2_method_not_linked_sign_in_title),
      stringResource(R.string.auth_v2_method_not_linked_sign_in_description),
    )
    Spacer(modifier = Modifier.height(16.dp))
    NotLinkedStep(2, stepTitle, stepDescription)
  }
}

@Composable
internal fun OtpEntryErrorMessage(colors: AuthV2Colors, hasInvalidCode: Boolean) {
  Row(modifier = Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(painterResource(R.drawable.ic_error_outline_14), contentDescription = null, tint = colors.danger, modifier = Modifier.size(15.dp))
    Text(
      text = stringResource(if (hasInvalidCode) R.string.auth_v2_otp_invalid else R.string.auth_v2_otp_service_unavailable),
      color = colors.danger,
      fontSize = 14.sp,
      fontWeight = FontWeight.Medium,
    )
  }
}

@Composable
internal fun OtpEditPhoneLabel(isVerifying: Boolean, colors: AuthV2Colors) {
  Text(
    text = stringResource(R.string.auth_v2_otp_change_number),
    color = if (isVerifying) colors.textHint else colors.primary,
    fontSize = 15.sp,
    fontWeight = FontWeight.Medium,
  )
}

@Composable
internal fun RateLimitedButtonLabel(formattedTime: String) {
  // formattedTime is inserted into the text as given; the countdown itself runs elsewhere.
  Text(text = stringResource(R.string.auth_v2_otp_try_again_in, formattedTime), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun RateLimitedBackLabel(colors: AuthV2Colors) {
  Text(text = stringResource(R.string.auth_v2_otp_change_number), color = colors.primary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
}

/** A refresh icon turned by [iconRotation], replaced by a spinner while a code is resent. */
@Composable
internal fun ResendButtonContent(isResending: Boolean, iconRotation: Float) {
  Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
    Icon(
      painter = painterResource(id = R.drawable.ic_refresh_16),
      contentDescription = null,
      modifier = Modifier
        .size(16.dp)
        .alpha(if (isResending) 0f else 1f)
        .graphicsLayer { rotationZ = iconRotation },
    )
    if (isResending) {
      CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
    }
  }
  // These come after the box as siblings, so the caller's container, such as a button row, places
  // the three.
  Spacer(modifier = Modifier.width(8.dp))
  Text(
    text = if (isResending) stringResource(R.string.auth_v2_otp_resending) else stringResource(R.string.auth_v2_otp_resend),
    fontSize = 16.sp,
    fontWeight = FontWeight.SemiBold,
    letterSpacing = (-0.1).sp,
  )
}

/** One entered digit of the code, or nothing for an empty cell. */
@Composable
internal fun OtpDigitContent(digit: Char?, hasError: Boolean, colors: AuthV2Colors) {
  if (digit != null) {
    Text(
      text = digit.toString(),
      color = if (hasError) colors.danger else colors.textPrimary,
      fontSize = 26.sp,
      fontWeight = FontWeight.SemiBold,
    )
  } else {
    // A 1dp spacer stands in for an empty cell, so the cell still emits content.
    Spacer(Modifier.size(1.dp))
  }
}

/** A preset profile picture in the picker grid, ringed when it is the chosen one. */
@Composable
internal fun AuthProfilePresetAvatarContent(
  preset: ProfileAvatarCatalog.Preset,
  selected: Boolean,
  colors: AuthV2Colors,
  modifier: Modifier = Modifier,
) {
  Box(
    modifier = modifier
      .border(width = if (selected) 3.dp else 0.dp, color = if (selected) colors.primary else Color.Transparent, shape = CircleShape)
      .padding(6.dp),
    contentAlignment = Alignment.Center,
  ) {
    Image(
      painter = painterResource(preset.drawable),
      contentDescription = null,
      modifier = Modifier
        .fillMaxSize()
        .clip(CircleShape),
    )
  }
}

/** Clickable with a slight shrink while pressed. */
internal fun Modifier.elveFenPressable(onClick: () -> Unit): Modifier = composed {
  // composed gives each modified element its own remembered interaction source and animation.
  val interactionSource = remember { MutableInteractionSource() }
  val pressed by interactionSource.collectIsPressedAsState()
  // Shrinks to 94% while pressed and animates back to full size on release.
  val scale by animateFloatAsState(if (pressed) 0.94f else 1f, label = "pressable-scale")
  this
    .graphicsLayer {
      scaleX = scale
      scaleY = scale
    }
    .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}
