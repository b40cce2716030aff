/*
 * Renders the screen shown after a Super Like goes out: a check badge, a headline, an optional
 * comment field and one button that either counts down to closing or sends the comment.
 * SuperLikeSentScreen owns the comment text, the focus flag and the countdown, and reads sending
 * and sent from the view model's CommentState. These values flow down to CommentField and
 * SendButton, while edits and focus changes come back up through lambdas. Two effects can call
 * onClose: a ticking countdown loop, and a fixed delay once the state is Sent. SendButton turns
 * the same flags into a phase and animates between phases.
 */
package org.elvefen.super_like.sheet.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.elvefen.super_like.view_model.SuperLikeSendViewModel
import org.thoughtcrime.securesms.R

/**
 * The slide lasts 500 ms and the fade 220 ms, so outgoing content is already invisible well before
 * its slide ends.
 */
private const val BUTTON_PHASE_ANIM_MS = 500
private const val BUTTON_PHASE_FADE_MS = 220
private val EaseOutExpo = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
private val BUTTON_HEIGHT = 48.dp
private val CHECK_CIRCLE = 72.dp
private val COMMENT_FIELD_MIN_HEIGHT = 66.dp
/**
 * With no interruptions, five ticks of 1000 ms give about five seconds before the screen closes
 * itself.
 */
private const val COUNTDOWN_SECONDS = 5
private const val COUNTDOWN_TICK_MS = 1_000L
/**
 * This delay is separate from the countdown, because the countdown loop never runs while the state
 * is Sent.
 */
private const val SENT_DISMISS_DELAY_MS = 1_200L

/**
 * "Sent" screen of the Super Like flow.
 *
 * The dismiss timer is suspended while the field is focused and re-arms on blur.
 */
@Composable
fun SuperLikeSentScreen(
  commentState: SuperLikeSendViewModel.CommentState,
  heightPx: Int,
  onSendComment: (String) -> Unit,
  onClose: () -> Unit
) {
  val palette = rememberSLPalette()
  val focusManager = LocalFocusManager.current
  // The pixel height becomes a dp minimum for the outer column, so the screen is at least that
  // tall.
  val heightDp = with(LocalDensity.current) { heightPx.toDp() }

  // The comment text and countdown use rememberSaveable, but the focus flag uses plain remember,
  // so it starts as false again after recreation.
  val comment = rememberSaveable { mutableStateOf("") }
  val fieldFocused = remember { mutableStateOf(false) }
  val countdown = rememberSaveable { mutableIntStateOf(COUNTDOWN_SECONDS) }

  // Text that is only whitespace counts as empty. For example, "  " gives canSend false, so the
  // countdown keeps running and the send button stays disabled.
  val canSend by remember { derivedStateOf { comment.value.trim().isNotEmpty() } }
  val isSending = commentState is SuperLikeSendViewModel.CommentState.Sending
  val isSent = commentState is SuperLikeSendViewModel.CommentState.Sent

  // Re-arm the countdown the moment the field loses focus.
  LaunchedEffect(fieldFocused.value) {
    // The key starts as false, so this also runs on first composition. The countdown therefore
    // starts at 5 each time the screen enters composition, even if a saved value was restored.
    if (!fieldFocused.value) countdown.intValue = COUNTDOWN_SECONDS
  }

  // Auto-dismiss with a visible countdown. Blocked while focused, holding text, sending or sent.
  LaunchedEffect(fieldFocused.value, canSend, isSending, isSent) {
    // Returning here ends the countdown while the field is focused or holds text, or a comment is
    // sending or sent. Any change to these keys cancels a running loop and starts a new one, which
    // resumes from the current countdown value.
    if (fieldFocused.value || canSend || isSending || isSent) return@LaunchedEffect
    // Each pass waits one tick and then decrements, so 5 reaches 0 after five ticks. If a key
    // change cancels the loop during a delay, the count keeps its last value, and the next loop
    // resumes from there.
    while (countdown.intValue > 0) {
      delay(COUNTDOWN_TICK_MS)
      countdown.intValue -= 1
    }
    // This runs only when the loop finishes without being cancelled. If the count is already 0
    // when the effect starts, the screen closes at once.
    onClose()
  }

  // If commentState leaves Sent within 1200 ms, this effect is cancelled and onClose is not
  // called.
  LaunchedEffect(isSent) {
    if (isSent) {
      delay(SENT_DISMISS_DELAY_MS)
      onClose()
    }
  }

  // The column has a minimum height, so SpaceBetween pins the send button to the bottom whenever
  // the content is shorter than heightDp.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = heightDp)
      .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 44.dp),
    verticalArrangement = Arrangement.SpaceBetween,
    horizontalAlignment = Alignment.Start
  ) {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start
    ) {
      SuccessCheck(palette)
      Headline(palette)
      // The field is disabled while sending or after sending, so the submitted text cannot change
      // underneath the request.
      CommentField(
        palette = palette,
        value = comment.value,
        onValueChange = { comment.value = it },
        focused = fieldFocused.value,
        onFocusChange = { fieldFocused.value = it },
        enabled = !isSending && !isSent
      )
    }
    // Clearing focus first sets fieldFocused to false, which resets the countdown to 5. The loop
    // still stays blocked, because canSend is true and then isSending becomes true.
    SendButton(
      palette = palette,
      hasText = canSend,
      focused = fieldFocused.value,
      sending = isSending,
      sent = isSent,
      secondsLeft = countdown.intValue,
      onClick = {
        focusManager.clearFocus()
        onSendComment(comment.value)
      }
    )
  }
}

/**
 * Draws a centered 72 dp tinted circle holding a 36 dp check icon tinted with the accent color.
 */
@Composable
private fun SuccessCheck(palette: SLPalette) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .padding(top = 8.dp),
    contentAlignment = Alignment.Center
  ) {
    Box(
      modifier = Modifier
        .size(CHECK_CIRCLE)
        .clip(CircleShape)
        .background(palette.accentTint),
      contentAlignment = Alignment.Center
    ) {
      Icon(
        painter = painterResource(R.drawable.ic_check_24),
        contentDescription = null,
        modifier = Modifier.size(36.dp),
        tint = palette.accent
      )
    }
  }
}

/**
 * Shows two centered lines of text, a bold headline over a smaller caption, with 6 dp between
 * them.
 */
@Composable
private fun Headline(palette: SLPalette) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Text(
      text = stringResource(R.string.SuperLike_sent_sheet_headline),
      fontFamily = interFont,
      fontWeight = FontWeight.Bold,
      fontSize = 20.sp,
      color = palette.textPrimary
    )
    Spacer(modifier = Modifier.height(6.dp))
    Text(
      text = stringResource(R.string.SuperLike_sent_sheet_caption),
      fontFamily = interFont,
      fontSize = 14.sp,
      color = palette.textSecondary
    )
  }
}

/**
 * The comment input. All visual styling is ours; the platform [BasicTextField] only
 * contributes caret, selection and IME plumbing.
 */
@Composable
private fun CommentField(
  palette: SLPalette,
  value: String,
  onValueChange: (String) -> Unit,
  focused: Boolean,
  onFocusChange: (Boolean) -> Unit,
  enabled: Boolean
) {
  // When unfocused, the 1 dp border uses the background color, so it is invisible. Because it is
  // always present, focusing the field changes only the border color and not the layout.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(16.dp))
      .background(palette.field)
      .border(
        width = 1.dp,
        color = if (focused) palette.accent else palette.field,
        shape = RoundedCornerShape(16.dp)
      )
      .padding(horizontal = 16.dp, vertical = 14.dp),
    contentAlignment = Alignment.TopStart
  ) {
    // The placeholder sits in the same TopStart box as the text field and is drawn first, so it
    // shows beneath the caret only while the value is empty.
    if (value.isEmpty()) {
      Text(
        text = stringResource(R.string.SuperLike_sent_sheet_placeholder),
        fontFamily = interFont,
        fontSize = 16.sp,
        color = palette.textSecondary
      )
    }
    BasicTextField(
      value = value,
      onValueChange = onValueChange,
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = COMMENT_FIELD_MIN_HEIGHT)
        .onFocusChanged { onFocusChange(it.isFocused) },
      enabled = enabled,
      readOnly = false,
      textStyle = LocalTextStyle.current.copy(
        color = palette.textPrimary,
        fontFamily = interFont,
        fontSize = 16.sp
      ),
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
      cursorBrush = SolidColor(palette.accent)
    )
  }
}

@Composable
private fun SendButton(
  palette: SLPalette,
  hasText: Boolean,
  focused: Boolean,
  sending: Boolean,
  sent: Boolean,
  secondsLeft: Int,
  onClick: () -> Unit
) {
  // The order of checks matters: sent outranks sending, and both outrank input state. An unfocused
  // field with text gives Send, and a focused empty field also gives Send.
  val phase = when {
    sent -> SendButtonPhase.Sent
    sending -> SendButtonPhase.Sending
    !focused && !hasText -> SendButtonPhase.Countdown
    else -> SendButtonPhase.Send
  }
  // Countdown is the only inactive phase; active only switches between the accent and muted
  // colors.
  val active = phase != SendButtonPhase.Countdown

  // Clicks work only in the Send phase with non-blank text. A focused empty field therefore shows
  // Send but does nothing when tapped.
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .height(BUTTON_HEIGHT)
      .clip(RoundedCornerShape(14.dp))
      .background(if (active) palette.accent else palette.field)
      .clickable(enabled = phase == SendButtonPhase.Send && hasText, onClick = onClick),
    contentAlignment = Alignment.Center
  ) {
    // Only phase changes animate. A new countdown number inside the Countdown phase changes the
    // label in place, without a transition.
    AnimatedContent(
      targetState = phase,
      transitionSpec = sendButtonTransition(),
      label = "send-button-phase"
    ) { target ->
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Send and Countdown show only the label, with no leading icon.
        when (target) {
          SendButtonPhase.Sending -> CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = if (active) palette.onAccent else palette.textSecondary,
            strokeWidth = 2.dp
          )
          SendButtonPhase.Sent -> Icon(
            painter = painterResource(R.drawable.ic_check_24),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (active) palette.onAccent else palette.textSecondary
          )
          else -> Unit
        }
        Text(
          text = sendButtonLabel(target, secondsLeft),
          fontFamily = interFont,
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold,
          color = if (active) palette.onAccent else palette.textSecondary,
          textAlign = TextAlign.Center
        )
      }
    }
  }
}

@Composable
private fun sendButtonLabel(phase: SendButtonPhase, secondsLeft: Int): String = when (phase) {
  SendButtonPhase.Send -> stringResource(R.string.SuperLike_sent_sheet_send)
  SendButtonPhase.Sending -> stringResource(R.string.SuperLike_sent_sheet_sending)
  SendButtonPhase.Sent -> stringResource(R.string.SuperLike_sent_sheet_sent)
  SendButtonPhase.Countdown -> countdownLabel(secondsLeft)
}

@Composable
private fun countdownLabel(seconds: Int): String = if (seconds == 1) {
  stringResource(R.string.SuperLike_sent_sheet_countdown_singular, seconds)
} else {
  stringResource(R.string.SuperLike_sent_sheet_countdown_plural, seconds)
}

/**
 * New content slides in from one full height below while old content slides out one full height
 * upward. Both slides use the same 500 ms spec, and each also fades.
 */
private fun sendButtonTransition(): AnimatedContentTransitionScope<SendButtonPhase>.() -> ContentTransform =
  {
    val ease = tween<IntOffset>(BUTTON_PHASE_ANIM_MS, easing = EaseOutExpo)
    val fade = tween<Float>(BUTTON_PHASE_FADE_MS, easing = LinearEasing)
    (slideInVertically(animationSpec = ease) { it } + fadeIn(fade)) togetherWith
      (slideOutVertically(animationSpec = ease) { -it } + fadeOut(fade))
  }
