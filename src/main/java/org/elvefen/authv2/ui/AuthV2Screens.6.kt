package org.elvefen.authv2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.authv2.domain.OtpProviderOption
import org.thoughtcrime.securesms.R

@Composable
private fun ProviderActionButton(
  option: OtpProviderOption,
  enabled: Boolean,
  onClick: () -> Unit
) {
  val colors = authV2Colors()
  // Colors come from the provider option; colors.primary and white are passed in as the defaults.
  val backgroundColor = parseProviderColor(option.backgroundColor, colors.primary)
  val textColor = parseProviderColor(option.textColor, Color.White)
  // The disabled colors are the provider colors with reduced alpha, so a disabled button keeps the
  // provider's hue instead of the theme's grey.
  Button(
    onClick = onClick,
    enabled = enabled,
    modifier = Modifier
      .fillMaxWidth()
      .height(54.dp),
    shape = RoundedCornerShape(100.dp),
    colors = ButtonDefaults.buttonColors(
      containerColor = backgroundColor,
      contentColor = textColor,
      disabledContainerColor = backgroundColor.copy(alpha = 0.48f),
      disabledContentColor = textColor.copy(alpha = 0.76f)
    ),
    contentPadding = PaddingValues(horizontal = 20.dp)
  ) {
    Text(
      text = option.title,
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold
    )
    Spacer(Modifier.size(10.dp))
    // The icon is tinted with the label color so both stay readable on the provider background.
    ProviderIcon(option = option, tint = textColor)
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PremiumRequiredSheet(
  providerTitle: String,
  hasAlternativeProvider: Boolean,
  onDismiss: () -> Unit,
  onChooseAnother: () -> Unit,
  onBuy: () -> Unit
) {
  val colors = authV2Colors()
  // One fixed warning color drives both the icon tint and its 14% alpha circle behind it.
  val warningColor = Color(0xFFFF9F0A)
  // A blank provider title falls back to the generic channel name, so the subtitle never shows an
  // empty name.
  val resolvedTitle = providerTitle.ifBlank { stringResource(R.string.auth_v2_channel_title) }
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    containerColor = colors.sheet,
    dragHandle = {
      Box(
        modifier = Modifier
          .padding(top = 10.dp, bottom = 8.dp)
          .size(width = 36.dp, height = 5.dp)
          .background(colors.dragHandle, CircleShape)
      )
    }
  ) {
    // The width cap comes before fillMaxWidth, so the content fills narrow screens but stops at
    // AUTH_V2_MAX_CONTENT_WIDTH on wide ones. The scroll keeps short screens usable, and padding
    // placed after it stays inside the scrolled area.
    Column(
      modifier = Modifier
        .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
        .fillMaxWidth()
        .align(Alignment.CenterHorizontally)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Box(
        modifier = Modifier
          .size(56.dp)
          .clip(CircleShape)
          .background(warningColor.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center
      ) {
        // The icon is decorative, and the title below carries the meaning, so it has no content
        // description.
        Icon(
          painter = painterResource(R.drawable.ic_auth_v2_warning_24),
          contentDescription = null,
          modifier = Modifier.size(28.dp),
          tint = warningColor
        )
      }
      Spacer(Modifier.height(14.dp))
      Text(
        text = stringResource(R.string.auth_v2_premium_title),
        color = colors.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
      )
      Spacer(Modifier.height(8.dp))
      Text(
        text = stringResource(R.string.auth_v2_premium_subtitle, resolvedTitle),
        color = colors.textSecondary,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        textAlign = TextAlign.Center
      )
      Spacer(Modifier.height(20.dp))
      AuthPrimaryButton(
        text = stringResource(R.string.auth_v2_premium_buy),
        onClick = onBuy,
        enabled = true
      )
      Spacer(Modifier.height(6.dp))
      // Without another provider to switch to, this button just closes the sheet.
      TextButton(
        onClick = if (hasAlternativeProvider) onChooseAnother else onDismiss,
        modifier = Modifier
          .fillMaxWidth()
          .height(48.dp)
      ) {
        // The label and its color follow the same hasAlternativeProvider check as the click action
        // above, so the text always matches what the button does.
        Text(
          text = stringResource(
            if (hasAlternativeProvider) R.string.auth_v2_premium_choose_another else R.string.auth_v2_premium_not_now
          ),
          color = if (hasAlternativeProvider) colors.primary else colors.textSecondary,
          fontSize = 15.sp
        )
      }
      Spacer(Modifier.height(12.dp))
    }
  }
}
