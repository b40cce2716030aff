/*
 * Three composables render sign-in error bottom sheets, with colours taken from authV2Colors and
 * from LinkTheme.colors.isDark on each composition. AuthMethodNotLinkedSheet maps its kind to four
 * string resources. It then lays out a badge tile, a title, a description and a bordered box
 * holding SecondStepContent. Both dismissal and its only button go to onReturnToSignIn.
 * NotLinkedStep draws one numbered row of a step list. AuthMethodErrorSheet shows caller-supplied
 * text under a warning badge, an optional primary button and an always-present secondary button,
 * and sends dismissal to its own onDismiss.
 */
package org.elvefen.authv2.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.ui.compose.theme.LinkTheme
import org.thoughtcrime.securesms.R

/**
 * Bottom sheet explaining that a sign-in method (passkey or Google) is not
 * linked to the account, with an action to return to sign in.
 */
@Composable
internal fun AuthMethodNotLinkedSheet(
  kind: AuthMethodNotLinkedKind,
  onReturnToSignIn: () -> Unit
) {
  val colors = authV2Colors()
  val c = LinkTheme.colors
  // The same colour fills the sheet container and the circle behind the checkmark badge, so that
  // circle matches the sheet behind it.
  val surface = Color(if (c.isDark) 0xFF161A22 else 0xFFF5F5F7)
  val iconTileBackground = if (c.isDark) Color(0xFF212732) else Color.White
  val stepsBackground = if (c.isDark) Color.White.copy(alpha = 0.05f) else Color.White
  // In light mode the border colour is transparent, so the 1dp BorderStroke on the steps box still
  // takes space but draws nothing visible.
  val stepsBorder = if (c.isDark) Color.White.copy(alpha = 0.07f) else Color.Transparent
  // Skipping the partially expanded state makes the sheet open straight to full height instead of
  // stopping halfway.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

  // Each of these four when expressions is used as a value, so each must cover every
  // AuthMethodNotLinkedKind constant. Adding a kind fails to compile until all four get a branch.
  val title = when (kind) {
    AuthMethodNotLinkedKind.PASSKEY -> R.string.auth_v2_passkey_not_linked_title
    AuthMethodNotLinkedKind.GOOGLE -> R.string.auth_v2_google_not_linked_title
  }
  val description = when (kind) {
    AuthMethodNotLinkedKind.PASSKEY -> R.string.auth_v2_passkey_not_linked_description
    AuthMethodNotLinkedKind.GOOGLE -> R.string.auth_v2_google_not_linked_description
  }
  val stepTitle = when (kind) {
    AuthMethodNotLinkedKind.PASSKEY -> R.string.auth_v2_passkey_not_linked_step_title
    AuthMethodNotLinkedKind.GOOGLE -> R.string.auth_v2_google_not_linked_step_title
  }
  val stepDescription = when (kind) {
    AuthMethodNotLinkedKind.PASSKEY -> R.string.auth_v2_passkey_not_linked_step_description
    AuthMethodNotLinkedKind.GOOGLE -> R.string.auth_v2_google_not_linked_step_description
  }
  // The scrim is darker over a dark theme (55% black) than over a light one (28% black).
  val scrimColor = Color.Black.copy(
    alpha = if (c.isDark) {
      0.55f
    } else {
      0.28f
    }
  )

  // Swiping the sheet away or tapping the scrim calls onReturnToSignIn, the same callback as the
  // button, so the caller cannot tell the two apart. With dragHandle = null no handle is drawn at
  // the top.
  ModalBottomSheet(
    onDismissRequest = onReturnToSignIn,
    sheetState = sheetState,
    shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    containerColor = surface,
    tonalElevation = 0.dp,
    scrimColor = scrimColor,
    dragHandle = null
  ) {
    // widthIn caps the column at AUTH_V2_MAX_CONTENT_WIDTH and fillMaxWidth fills up to that cap,
    // and align centres it on wider sheets. Padding comes after verticalScroll, so it scrolls with
    // the content.
    Column(
      modifier = Modifier
        .widthIn(max = AUTH_V2_MAX_CONTENT_WIDTH)
        .fillMaxWidth()
        .align(Alignment.CenterHorizontally)
        .verticalScroll(rememberScrollState())
        .padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 28.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // The 86dp box holds the 80dp tile at its top-left and a 30dp circle at its bottom-right.
      // The circle spans 56dp to 86dp on each axis, so it overlaps the tile's corner by 24dp.
      Box(modifier = Modifier.size(86.dp)) {
        Surface(
          modifier = Modifier.size(80.dp).align(Alignment.TopStart),
          shape = RoundedCornerShape(20.dp),
          color = iconTileBackground,
          shadowElevation = if (c.isDark) 0.dp else 6.dp
        ) {
          NotLinkedBadgeIcon(kind = kind, colors = colors)
        }
        Surface(
          modifier = Modifier.size(30.dp).align(Alignment.BottomEnd),
          shape = CircleShape,
          color = surface
        ) {
          NotLinkedBadgeCheckmark(colors = colors, isDark = c.isDark)
        }
      }

      Spacer(modifier = Modifier.height(10.dp))

      Text(
        text = stringResource(title),
        color = colors.textPrimary,
        fontSize = 22.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        lineHeight = 27.sp
      )

      Spacer(modifier = Modifier.height(10.dp))

      Text(
        text = stringResource(description),
        color = colors.textSecondary,
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
        lineHeight = 22.sp
      )

      Spacer(modifier = Modifier.height(18.dp))

      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = stepsBackground,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, stepsBorder)
      ) {
        SecondStepContent(
          stepTitle = stringResource(stepTitle),
          stepDescription = stringResource(stepDescription)
        )
      }

      Spacer(modifier = Modifier.height(20.dp))

      // The corner radius of 26dp is half the 52dp height, giving the button fully rounded ends.
      Button(
        onClick = onReturnToSignIn,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = colors.primary,
          contentColor = Color.White
        )
      ) {
        Text(stringResource(R.string.auth_v2_method_error_return))
      }
    }
  }
}

/**
 * Shows step as its plain decimal string with no range check, so a multi-digit number has to fit
 * the 24dp circle.
 */
@Composable
internal fun NotLinkedStep(
  step: Int,
  title: String,
  description: String
) {
  val colors = authV2Colors()
  val c = LinkTheme.colors

  Row(
    verticalAlignment = Alignment.Top
  ) {
    // padding comes before size and background, so the row reserves 25dp of height but the circle
    // is drawn at 24dp, one dp below the top. This roughly aligns it with the title's first line.
    Box(
      modifier = Modifier
        .padding(top = 1.dp)
        .size(24.dp)
        .background(
          color = colors.primary.copy(alpha = if (c.isDark) 0.18f else 0.10f),
          shape = CircleShape
        ),
      contentAlignment = Alignment.Center
    ) {
      Text(
        text = step.toString(),
        color = colors.primary,
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 16.sp
      )
    }

    Spacer(modifier = Modifier.size(12.dp))

    // weight(1f) gives the text column all the width left after the circle and spacer, so long
    // text wraps rather than pushing the row wider.
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.Top
    ) {
      Text(
        text = title,
        color = colors.textPrimary,
        fontSize = 15.5.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 20.sp
      )
      Spacer(modifier = Modifier.height(3.dp))
      Text(
        text = description,
        color = colors.textSecondary,
        fontSize = 13.5.sp,
        lineHeight = 19.sp
      )
    }
  }
}

/**
 * A generic warning sheet whose text and actions all come from the caller. Unlike
 * AuthMethodNotLinkedSheet, dismissal goes to a separate onDismiss rather than to an action
 * callback.
 */
@Composable
internal fun AuthMethodErrorSheet(
  title: String,
  message: String,
  primaryActionText: String?,
  secondaryActionText: String,
  onPrimaryAction: (() -> Unit)?,
  onSecondaryAction: () -> Unit,
  onDismiss: () -> Unit
) {
  val colors = authV2Colors()

  // No sheetState is passed, so the sheet uses its default state. A custom 36x5dp pill is drawn as
  // the drag handle.
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    containerColor = colors.sheet,
    dragHandle = {
      Box(
        modifier = Modifier
          .padding(top = 10.dp, bottom = 8.dp)
          .size(width = 36.dp, height = 5.dp)
          .background(color = colors.dragHandle, shape = CircleShape)
      )
    }
  ) {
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
      // The badge, title and message sit in an elevated card inside the sheet; the action buttons
      // sit below it.
      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = colors.elevatedContainer
      ) {
        Column(
          modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 22.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.CenterHorizontally
        ) {
          AuthIconBadge(
            icon = AuthIcon.Warning,
            tint = colors.warning,
            accent = colors.warningBackground,
            size = 52,
            iconSize = 24
          )
          Spacer(modifier = Modifier.height(14.dp))
          AuthSheetTitle(text = title, colors = colors)
          Spacer(modifier = Modifier.height(4.dp))
          AuthSheetDescription(text = message, colors = colors)
        }
      }

      Spacer(modifier = Modifier.height(18.dp))

      // The primary button appears only when both its text and its callback are non-null. If
      // either is null, neither the button nor its 6dp spacer is emitted and only the secondary
      // action remains.
      if (primaryActionText != null && onPrimaryAction != null) {
        AuthPrimaryButton(
          text = primaryActionText,
          onClick = onPrimaryAction
        )
        Spacer(modifier = Modifier.height(6.dp))
      }

      // The secondary action is always shown; it is the one exit besides dismissing the sheet.
      TextButton(
        onClick = onSecondaryAction,
        modifier = Modifier.fillMaxWidth().height(50.dp)
      ) {
        Text(
          text = secondaryActionText,
          color = colors.textPrimary,
          fontSize = 15.5.sp,
          fontWeight = FontWeight.SemiBold
        )
      }

      // A trailing spacer rather than bottom padding separates the last button from the sheet
      // edge, and it scrolls with the content.
      Spacer(modifier = Modifier.height(18.dp))
    }
  }
}
