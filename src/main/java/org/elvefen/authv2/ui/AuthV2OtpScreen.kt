/*
 * Renders the one-time-code verification step as Compose UI driven entirely by an AuthV2State, and
 * sends every user action back through an AuthV2Intent callback. OtpScreen chooses between a
 * rate-limited lockout view and the entry view based on the entry status. The entry view takes its
 * channel wording from the selected provider. It shows six code cells drawn over an invisible text
 * field, an error line, a resend control with a countdown, and a submit button whose position
 * depends on whether the keyboard is showing. The code value, statuses and timers all come from
 * the state; local state covers only focus readiness, autofill request flags and animations. Focus
 * is requested only after the code field has been laid out, and SMS autofill is attached only when
 * the selected provider resolves to SMS.
 */
package org.elvefen.authv2.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.domain.AuthV2State
import org.elvefen.authv2.domain.OtpEntryStatus
import org.elvefen.authv2.domain.OtpProviderCatalogState
import org.elvefen.authv2.domain.OtpProviderKind
import org.thoughtcrime.securesms.R

/* ═══════════════════════════════════════════════════════════════
 *  OTP Entry Screen
 * ═══════════════════════════════════════════════════════════════ */

@Composable
fun OtpScreen(
    state: AuthV2State,
    onIntent: (AuthV2Intent) -> Unit
) {
    // The rate-limited status replaces the entire entry screen, and its back action sends
    // EditPhone, the same intent the entry screen's back controls use.
    if (state.otpEntry.status == OtpEntryStatus.RATE_LIMITED) {
        OtpRateLimitedScreen(
            seconds = state.otpEntry.retrySecondsRemaining,
            onBack = { onIntent(AuthV2Intent.EditPhone) }
        )
    } else {
        OtpEntryScreen(
            state = state,
            onIntent = onIntent
        )
    }
}

/**
 * The opt-in covers WindowInsets.isImeVisible, which is read below to place the submit button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OtpEntryScreen(
    state: AuthV2State,
    onIntent: (AuthV2Intent) -> Unit
) {
    val colors = authV2Colors()
    val otpEntry = state.otpEntry
    // otpDeliveryPresentation reads only the catalog and the selected provider id, so keying
    // remember on those two fields is enough to keep the derived title and channel name current.
    val delivery = remember(state.providerCatalog, state.selectedProviderId) {
        otpDeliveryPresentation(state)
    }
    val focusRequester = remember { FocusRequester() }
    // Starts false and turns true from the code field's onGloballyPositioned callback, so neither
    // focus effect calls requestFocus before the focusRequester modifier is part of a laid-out
    // node.
    var hasFocusTarget by remember { mutableStateOf(false) }
    val isVerifying = otpEntry.status == OtpEntryStatus.VERIFYING
    val hasInvalidCode = otpEntry.status == OtpEntryStatus.INVALID_CODE
    val hasServiceError = otpEntry.status == OtpEntryStatus.SERVICE_UNAVAILABLE
    // Both failure statuses get the same red-border and shake treatment in the cells. Only the
    // message text below tells them apart.
    val hasError = hasInvalidCode || hasServiceError
    // isCodeComplete comes from the state rather than being derived from the code length here.
    // canSubmit drives both submit button placements.
    val canSubmit = otpEntry.isCodeComplete && !isVerifying
    // When the keyboard is hidden the submit button goes in the footer, and when it is visible it
    // is placed inline after the bottom controls. Exactly one of the two placements is composed at
    // a time.
    val imeVisible = WindowInsets.isImeVisible

    // Runs once hasFocusTarget flips to true, which gives the field its initial focus after its
    // first layout.
    LaunchedEffect(hasFocusTarget) {
        if (hasFocusTarget) focusRequester.requestFocus()
    }
    // failedAttempts is a key so that a second INVALID_CODE in a row, which leaves the status
    // unchanged, still relaunches the effect and pulls focus back to the field.
    LaunchedEffect(hasFocusTarget, otpEntry.status, otpEntry.failedAttempts) {
        if (
            hasFocusTarget &&
            (otpEntry.status == OtpEntryStatus.INVALID_CODE ||
                otpEntry.status == OtpEntryStatus.SERVICE_UNAVAILABLE)
        ) {
            focusRequester.requestFocus()
        }
    }

    // The header back button is disabled while verifying. The footer lambda is supplied only while
    // the keyboard is hidden and is null otherwise.
    AuthAdaptiveScreen(
        bodyPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
        footerPadding = PaddingValues(start = 24.dp, top = 10.dp, end = 24.dp, bottom = 32.dp),
        header = {
            AuthV2BackButton(
                onClick = { onIntent(AuthV2Intent.EditPhone) },
                enabled = !isVerifying
            )
        },
        footer = if (!imeVisible) {
            {
                // This is the footer placement of the submit button, built with the same arguments
                // as the inline one further down.
                OtpSubmitButton(
                    isVerifying = isVerifying,
                    enabled = canSubmit,
                    onClick = { onIntent(AuthV2Intent.SubmitOtp) }
                )
            }
        } else null
    ) {
        // ── Title + description ──

        Text(
            text = if (delivery.isSms) {
                // SMS gets a fixed title. Any other channel gets a title formatted with the name
                // resolved by otpDeliveryPresentation.
                stringResource(R.string.auth_v2_otp_title_sms)
            } else {
                stringResource(R.string.auth_v2_otp_title_channel, delivery.channelName)
            },
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = colors.textPrimary,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(6.dp))
        // The display number prefers the formatted confirmedDisplayNumber, then falls back to the
        // raw confirmedE164, and becomes empty when both are null.
        OtpDeliveryText(
            isSms = delivery.isSms,
            channelName = delivery.channelName,
            displayNumber = state.confirmedDisplayNumber ?: state.confirmedE164.orEmpty()
        )

        Spacer(modifier = Modifier.height(18.dp))

        // ── OTP input fields ──

        OtpCodeField(
            code = otpEntry.code,
            hasError = hasError,
            failedAttempts = otpEntry.failedAttempts,
            readOnly = isVerifying,
            isSmsAutofill = delivery.isSms,
            focusRequester = focusRequester,
            onPositioned = { hasFocusTarget = true },
            onCodeChange = { onIntent(AuthV2Intent.ChangeOtpCode(it)) },
            onSubmit = { onIntent(AuthV2Intent.SubmitOtp) }
        )

        // ── Error message (between OTP cells and bottom row) ──

        AnimatedVisibility(
            visible = hasError,
            enter = fadeIn(tween(160)) +
                expandVertically(animationSpec = tween(180), expandFrom = Alignment.Top),
            exit = fadeOut(tween(110)) +
                shrinkVertically(animationSpec = tween(140), shrinkTowards = Alignment.Top)
        ) {
            // The visible condition covers both failure statuses, but only hasInvalidCode is
            // passed in. While this content is shown, false therefore means the
            // service-unavailable case.
            OtpEntryErrorMessage(colors = colors, hasInvalidCode = hasInvalidCode)
        }

        // ── Bottom: Resend above, Edit phone below ──

        Column(
            modifier = Modifier
                .padding(top = if (hasError) 12.dp else 18.dp)
                .alpha(if (isVerifying) 0.45f else 1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The surrounding column fades to 0.45 alpha while verifying. Its top padding shrinks
            // from 18dp to 12dp while the error line is shown.
            OtpResendControl(
                secondsRemaining = otpEntry.resendSecondsRemaining,
                isSms = delivery.isSms,
                isVerifying = isVerifying,
                isResending = otpEntry.isResending,
                onResend = { onIntent(AuthV2Intent.ResendOtp) }
            )

            // Edit phone is disabled during verification, as is the header back button, so the
            // number cannot be changed while a submit is in flight.
            TextButton(
                onClick = { onIntent(AuthV2Intent.EditPhone) },
                enabled = !isVerifying
            ) {
                OtpEditPhoneLabel(isVerifying = isVerifying, colors = colors)
            }
        }

        // This is the inline placement, used while the keyboard is visible. Together with the
        // footer condition, only one submit button exists at a time.
        if (imeVisible) {
            Spacer(modifier = Modifier.height(16.dp))
            OtpSubmitButton(
                isVerifying = isVerifying,
                enabled = canSubmit,
                onClick = { onIntent(AuthV2Intent.SubmitOtp) }
            )
        }

        Spacer(modifier = Modifier.height(12.dp))
    }
}

/**
 * The lockout view formats the wait time once as m:ss and reuses that text in the description and
 * the footer label. The countdown changes only when the caller recomposes this with a new seconds
 * value.
 */
@Composable
private fun OtpRateLimitedScreen(
    seconds: Int,
    onBack: () -> Unit
) {
    val colors = authV2Colors()
    // A single accent color is used as the icon tint and, at 12% alpha, as the icon tile
    // background.
    val accentColor = Color(0xFFFF9F0A)
    val formattedTime = formatOtpTime(seconds)
    AuthAdaptiveScreen(
        bodyPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
        footerPadding = PaddingValues(start = 24.dp, top = 10.dp, end = 24.dp, bottom = 32.dp),
        bodyVerticalArrangement = Arrangement.Center,
        header = {
            AuthV2BackButton(onClick = onBack)
        },
        footer = {
            Button(
                onClick = { },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = false,
                shape = RoundedCornerShape(100.dp),
                colors = ButtonDefaults.buttonColors(
                    disabledContainerColor = colors.disabledContainer,
                    disabledContentColor = colors.disabledContent
                )
            ) {
                // The footer button is permanently disabled with an empty onClick. It only carries
                // the formatted remaining time.
                RateLimitedButtonLabel(formattedTime = formattedTime)
            }
        }
    ) {
        Spacer(modifier = Modifier.height(12.dp))

        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(accentColor.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_lock_40),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = accentColor
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        Text(
            text = stringResource(R.string.auth_v2_otp_too_many_title),
            color = colors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = stringResource(R.string.auth_v2_otp_too_many_description, formattedTime),
            color = colors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp
        )

        Spacer(modifier = Modifier.height(28.dp))

        // These are static placeholder cells with the same geometry as the live code cells.
        OtpDisabledCells()

        Spacer(modifier = Modifier.height(10.dp))

        // With enabled set to false this click never fires. The header back button is the active
        // route to onBack on this screen.
        TextButton(onClick = onBack, enabled = false) {
            RateLimitedBackLabel(colors = colors)
        }

        Spacer(modifier = Modifier.height(12.dp))
    }
}

/**
 * While verifying, the disabled button keeps a translucent primary fill and white content instead
 * of the generic disabled colors. This makes the in-progress state look different from the
 * incomplete-code state.
 */
@Composable
private fun OtpSubmitButton(
    isVerifying: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val colors = authV2Colors()

    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(100.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.primary,
            contentColor = Color.White,
            disabledContainerColor = if (isVerifying) colors.primary.copy(alpha = 0.68f) else colors.disabledContainer,
            disabledContentColor = if (isVerifying) Color.White.copy(alpha = 0.92f) else colors.disabledContent
        )
    ) {
        // The spinner and spacer appear only while verifying, and the label switches to the
        // verifying string at the same time.
        if (isVerifying) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.4.dp
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text = if (isVerifying) stringResource(R.string.auth_v2_otp_verifying) else stringResource(
                R.string.auth_v2_otp_confirm
            ),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Builds one centered line: the channel-specific prefix, a single space, then the number
 * emphasized in the primary text color at medium weight.
 */
@Composable
private fun OtpDeliveryText(
    isSms: Boolean,
    channelName: String,
    displayNumber: String
) {
    val colors = authV2Colors()
    val description = if (isSms) {
        stringResource(R.string.auth_v2_otp_sent_sms_prefix)
    } else {
        stringResource(R.string.auth_v2_otp_sent_channel_prefix, channelName)
    }

    Text(
        text = buildAnnotatedString {
            append(description)
            append(' ')
            withStyle(
                SpanStyle(
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Medium
                )
            ) {
                // When displayNumber is empty, the line ends with the prefix and a trailing space.
                append(displayNumber)
            }
        },
        color = colors.textSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
    )
}

/**
 * Holds the two facts the screen needs from the provider catalog: whether delivery is SMS, and the
 * channel name shown in titles and descriptions.
 */
private data class OtpDeliveryPresentation(
    val isSms: Boolean,
    val channelName: String
)

/**
 * Looks up the selected option only when the catalog is Ready. In any other catalog state, or when
 * no option matches selectedProviderId, the provider falls back to SMS.
 */
private fun otpDeliveryPresentation(
    state: AuthV2State
): OtpDeliveryPresentation {
    val selectedOption = (state.providerCatalog as? OtpProviderCatalogState.Ready)
        ?.catalog
        ?.options
        ?.firstOrNull { it.id == state.selectedProviderId }

    val provider = selectedOption?.provider ?: OtpProviderKind.SMS
    val isSms = provider == OtpProviderKind.SMS
    /**
     * The channel name is the first non-blank value among providerName and title. Failing both, it
     * is the enum constant name with only its first letter upper-case, so OtpProviderKind.SMS
     * yields "Sms".
     */
    val channelName = selectedOption?.providerName
        ?.takeIf { it.isNotBlank() }
        ?: selectedOption?.title
            ?.takeIf { it.isNotBlank() }
        ?: provider.name
            .lowercase()
            .replaceFirstChar { char -> char.uppercase() }

    return OtpDeliveryPresentation(
        isSms = isSms,
        channelName = channelName
    )
}

/**
 * Attaches SMS one-time-code autofill through the Compose autofill tree. One node of type
 * SmsOtpCode is registered, its bounds are kept current from layout, and autofill is requested at
 * most once per focus period, only when the field is focused, has a non-empty size and is at least
 * 90% visible. The returned modifier is the given one with the layout and focus hooks appended.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun smsOtpAutofill(
    modifier: Modifier,
    onAutofill: (String) -> Unit
): Modifier {
    val autofill = LocalAutofill.current
    val autofillTree = LocalAutofillTree.current
    // The node is created once, so it calls through this updated state to reach the latest
    // onAutofill lambda and the readOnly value that lambda captures.
    val currentOnAutofill by rememberUpdatedState(onAutofill)
    var isInputReadyForAutofill by remember { mutableStateOf(false) }
    var hasRequestedAutofill by remember { mutableStateOf(false) }
    var isFullyVisible by remember { mutableStateOf(false) }

    // The node is remembered so that its id stays stable. The effect below adds it to the tree
    // once and removes it by that id when the field leaves composition.
    val autofillNode = remember {
        AutofillNode(
            autofillTypes = listOf(AutofillType.SmsOtpCode),
            onFill = { value -> currentOnAutofill(value) }
        )
    }

    DisposableEffect(autofillTree, autofillNode) {
        autofillTree += autofillNode
        onDispose {
            autofillTree.children.remove(autofillNode.id)
        }
    }

    // Requests autofill once the field is focused, fully visible and laid out with non-empty bounds.
    fun requestAutofillWhenReady() {
        // boundingBox stays null until the first layout callback, so no request can happen before
        // layout. hasRequestedAutofill makes the request one-shot until a focus change or a loss
        // of visibility clears it.
        val boundingBox = autofillNode.boundingBox
        if (
            isInputReadyForAutofill &&
            !hasRequestedAutofill &&
            isFullyVisible &&
            boundingBox != null &&
            boundingBox.width > 0f &&
            boundingBox.height > 0f
        ) {
            autofill?.requestAutofillForNode(autofillNode)
            // The flag is set even when autofill is null, so a missing autofill service does not
            // cause a retry on every layout pass.
            hasRequestedAutofill = true
        }
    }

    return modifier
        .onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInWindow()
            autofillNode.boundingBox = bounds
            // Fully visible means the window bounds, which are clipped by parent layouts and the
            // window, cover at least 90% of the laid-out size in each dimension. For example, a
            // 300x150 px field clipped to 300x120 fails because 120 is less than 135.
            val nextIsFullyVisible = coordinates.size.width > 0 &&
                coordinates.size.height > 0 &&
                bounds.width >= coordinates.size.width * 0.9f &&
                bounds.height >= coordinates.size.height * 0.9f

            if (isFullyVisible != nextIsFullyVisible) {
                isFullyVisible = nextIsFullyVisible
                // If the field stops being fully visible after a request, the request is cancelled
                // and the flag cleared, so a new request is made once the field is fully visible
                // again.
                if (!nextIsFullyVisible && hasRequestedAutofill) {
                    autofill?.cancelAutofillForNode(autofillNode)
                    hasRequestedAutofill = false
                }
            }

            // This runs on every layout pass. The one-shot flag in requestAutofillWhenReady keeps
            // it from issuing repeated requests.
            requestAutofillWhenReady()
        }
        .onFocusChanged { focusState ->
            if (isInputReadyForAutofill != focusState.isFocused) {
                isInputReadyForAutofill = focusState.isFocused
                hasRequestedAutofill = false
            }
            if (focusState.isFocused) {
                requestAutofillWhenReady()
            } else {
                // Any focus callback that reports the field unfocused cancels the node's request,
                // even if none was made.
                autofill?.cancelAutofillForNode(autofillNode)
            }
        }
}

/**
 * Digit entry fades in over 300 ms while its scale rises from 0.6 to 1.18 at 300 ms and settles to
 * 1.0 at 600 ms. Digit removal fades and shrinks to 0.9 over 120 ms.
 */
private const val OTP_DIGIT_FADE_IN_MILLIS = 300
private const val OTP_DIGIT_ENTER_ANIMATION_MILLIS = 600
private const val OTP_DIGIT_OVERSHOOT_MILLIS = 300
private const val OTP_DIGIT_OVERSHOOT_SCALE = 1.18f
private const val OTP_DIGIT_INITIAL_SCALE = 0.6f
private const val OTP_DIGIT_EXIT_ANIMATION_MILLIS = 120
private const val OTP_DIGIT_EXIT_SCALE = 0.9f
private const val OTP_CELL_FOCUS_ANIMATION_MILLIS = 120
private const val OTP_RESEND_PRESSED_SCALE = 0.975f
private const val OTP_RESEND_PRESS_MILLIS = 140
private const val OTP_RESEND_FADE_IN_MILLIS = 260
private const val OTP_RESEND_FADE_IN_DELAY_MILLIS = 80
private const val OTP_RESEND_FADE_OUT_MILLIS = 220
/**
 * Fixed height for the resend area. The countdown text and the resend button are stacked in the
 * same centered box, so swapping between them does not move the controls below.
 */
private val OTP_RESEND_CONTAINER_HEIGHT = 72.dp

/**
 * Shows the countdown text while secondsRemaining is above zero, and the resend button at zero or
 * below. Each has its own AnimatedVisibility in one Box, so they cross-fade; the incoming one
 * waits 80 ms before fading in.
 */
@Composable
private fun OtpResendControl(
    secondsRemaining: Int,
    isSms: Boolean,
    isVerifying: Boolean,
    isResending: Boolean,
    onResend: () -> Unit
) {
    val colors = authV2Colors()
    val isCountingDown = secondsRemaining > 0
    val interactionSource = remember { MutableInteractionSource() }
    // The pressed state comes from the same interactionSource handed to the Button below, so
    // holding the button animates it down to a 0.975 scale.
    val isPressed by interactionSource.collectIsPressedAsState()
    val pressedScale by animateFloatAsState(
        targetValue = if (isPressed) OTP_RESEND_PRESSED_SCALE else 1f,
        animationSpec = tween(durationMillis = OTP_RESEND_PRESS_MILLIS, easing = FastOutSlowInEasing),
        label = "otp-resend-press"
    )
    // The rotation turns from 180 to 0 degrees over 220 ms when the countdown reaches zero, and
    // the value is handed to the button content.
    val iconRotation by animateFloatAsState(
        targetValue = if (isCountingDown) 180f else 0f,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
        label = "otp-resend-icon-rotation"
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(OTP_RESEND_CONTAINER_HEIGHT),
        contentAlignment = Alignment.Center
    ) {
        AnimatedVisibility(
            visible = isCountingDown,
            enter = fadeIn(
                animationSpec = tween(
                    durationMillis = OTP_RESEND_FADE_IN_MILLIS,
                    delayMillis = OTP_RESEND_FADE_IN_DELAY_MILLIS,
                    easing = FastOutSlowInEasing
                )
            ),
            exit = fadeOut(
                animationSpec = tween(
                    durationMillis = OTP_RESEND_FADE_OUT_MILLIS,
                    easing = FastOutSlowInEasing
                )
            )
        ) {
            Text(
                text = buildAnnotatedString {
                    append(
                        if (isSms) {
                            stringResource(R.string.auth_v2_otp_resend_sms_prefix)
                        } else {
                            stringResource(R.string.auth_v2_otp_resend_channel_prefix)
                        }
                    )
                    append(' ')
                    withStyle(
                        SpanStyle(
                            color = colors.textPrimary,
                            fontWeight = FontWeight.Medium
                        )
                    ) {
                        // The remaining time is shown in m:ss form, so 75 seconds renders as 1:15.
                        append(formatOtpTime(secondsRemaining))
                    }
                },
                color = colors.textHint,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }

        AnimatedVisibility(
            visible = !isCountingDown,
            enter = fadeIn(
                animationSpec = tween(
                    durationMillis = OTP_RESEND_FADE_IN_MILLIS,
                    delayMillis = OTP_RESEND_FADE_IN_DELAY_MILLIS,
                    easing = FastOutSlowInEasing
                )
            ),
            exit = fadeOut(
                animationSpec = tween(
                    durationMillis = OTP_RESEND_FADE_OUT_MILLIS,
                    easing = FastOutSlowInEasing
                )
            )
        ) {
            // The disabled colors match the enabled ones, so the button looks the same while
            // verifying or resending. The enabled flag still blocks clicks during those states.
            Button(
                onClick = onResend,
                modifier = Modifier
                    .height(44.dp)
                    .graphicsLayer {
                        scaleX = pressedScale
                        scaleY = pressedScale
                    },
                enabled = !isVerifying && !isResending,
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = Color.White,
                    disabledContainerColor = colors.primary,
                    disabledContentColor = Color.White
                ),
                contentPadding = PaddingValues(horizontal = 20.dp),
                interactionSource = interactionSource
            ) {
                ResendButtonContent(isResending = isResending, iconRotation = iconRotation)
            }
        }
    }
}

/**
 * A BasicTextField with transparent text and cursor holds the real input. Its decorationBox draws
 * six cells from code and then lays the inner field over them at zero alpha, so taps and keyboard
 * input reach the real field while only the cells are seen.
 */
@Composable
private fun OtpCodeField(
    code: String,
    hasError: Boolean,
    failedAttempts: Int,
    readOnly: Boolean,
    isSmsAutofill: Boolean,
    focusRequester: FocusRequester,
    onPositioned: () -> Unit,
    onCodeChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    val colors = authV2Colors()
    val shakeOffset = remember { Animatable(0f) }
    val density = LocalDensity.current
    val view = LocalView.current

    // failedAttempts is a key so each new failure replays the haptic and the shake even when
    // hasError stays true. REJECT is used from API 30 (R) onward, and LONG_PRESS on older
    // versions.
    LaunchedEffect(hasError, failedAttempts) {
        if (hasError) {
            view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
            )

            // A relaunch cancels any earlier shake coroutine, and snapping to 0 restarts the new
            // shake from rest instead of from wherever the old one stopped.
            shakeOffset.snapTo(0f)
            shakeOffset.animateTo(
                targetValue = 0f,
                animationSpec = keyframes {
                    // The offsets are in dp, converted to pixels where the row applies them. They
                    // swing out to ±6 and decay back to 0 over 500 ms.
                    durationMillis = 500
                    -1f at 50
                    2f at 100
                    -6f at 150
                    6f at 200
                    -6f at 250
                    6f at 300
                    -6f at 350
                    2f at 400
                    -1f at 450
                    0f at 500
                }
            )
        } else {
            shakeOffset.snapTo(0f)
        }
    }

    // The selection is rebuilt at the end of code on every recomposition, so the caret cannot be
    // moved into the middle and edits apply at the tail. Raw text is forwarded without length or
    // digit filtering, and input arriving while readOnly is dropped. The keyboard Done action
    // submits only when code has exactly 6 characters and the field is not read-only.
    BasicTextField(
        value = TextFieldValue(code, TextRange(code.length)),
        onValueChange = { if (!readOnly) onCodeChange(it.text) },
        modifier = Modifier
            .fillMaxWidth()
            .authBringIntoViewOnFocus()
            .focusRequester(focusRequester)
            .onGloballyPositioned { onPositioned() }
            .then(if (isSmsAutofill) {
                // The autofill hooks are attached only for SMS delivery. An autofilled value
                // passes through the same readOnly guard as typed input before reaching
                // onCodeChange.
                smsOtpAutofill(
                    modifier = Modifier,
                    onAutofill = { value ->
                        if (!readOnly) onCodeChange(value)
                    }
                )
            } else {
                Modifier
            }),
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = { if (code.length == 6 && !readOnly) onSubmit() }
        ),
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { innerTextField ->
            Box {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(if (readOnly) 0.72f else 1f)
                        .graphicsLayer {
                            // The dp offset is scaled by density into pixels. Only the visible
                            // cell row shakes; the invisible input overlay stays in place.
                            translationX = shakeOffset.value * density.density
                        },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The six cells are fixed regardless of code length. getOrNull yields null for
                    // empty positions and ignores any characters past index 5.
                    repeat(6) { index ->
                        val digit = code.getOrNull(index)
                        // The highlighted cell is the next empty one, so code "12" highlights
                        // index 2. A full 6-character code highlights none, and errors or
                        // read-only mode also hide the highlight.
                        val isFocused = index == code.length && !hasError && !readOnly
                        // Each cell keeps its own animated border color and width. The error color
                        // takes precedence over the focus color.
                        val borderColor by animateColorAsState(
                            targetValue = when {
                                hasError -> colors.danger
                                isFocused -> colors.primary
                                else -> colors.cardOutline.copy(alpha = 0.8f)
                            },
                            animationSpec = tween(OTP_CELL_FOCUS_ANIMATION_MILLIS),
                            label = "otp-border-color-$index"
                        )
                        val borderWidth by animateDpAsState(
                            targetValue = if (hasError || isFocused) 2.dp else 1.dp,
                            animationSpec = tween(OTP_CELL_FOCUS_ANIMATION_MILLIS),
                            label = "otp-border-width-$index"
                        )

                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(56.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (digit != null) {
                                        colors.card.copy(alpha = 1f)
                                    } else {
                                        colors.card
                                    }
                                )
                                .border(
                                    width = borderWidth,
                                    color = borderColor,
                                    shape = RoundedCornerShape(12.dp)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The transition is keyed on the cell's character, so only cells whose
                            // character changes animate. null to a digit runs the enter spec; a
                            // digit to null runs the exit spec.
                            AnimatedContent(
                                targetState = digit,
                                transitionSpec = remember {
                                    {
                                        fadeIn(tween(OTP_DIGIT_FADE_IN_MILLIS)) +
                                            scaleIn(
                                                initialScale = OTP_DIGIT_INITIAL_SCALE,
                                                animationSpec = keyframes {
                                                    durationMillis = OTP_DIGIT_ENTER_ANIMATION_MILLIS
                                                    OTP_DIGIT_OVERSHOOT_SCALE at OTP_DIGIT_OVERSHOOT_MILLIS
                                                    1.0f at OTP_DIGIT_ENTER_ANIMATION_MILLIS
                                                }
                                            ) togetherWith
                                            fadeOut(tween(OTP_DIGIT_EXIT_ANIMATION_MILLIS)) +
                                            scaleOut(
                                                targetScale = OTP_DIGIT_EXIT_SCALE,
                                                animationSpec = tween(OTP_DIGIT_EXIT_ANIMATION_MILLIS)
                                            )
                                    }
                                },
                                label = "otp-digit-$index"
                            ) { targetDigit ->
                                OtpDigitContent(
                                    digit = targetDigit,
                                    hasError = hasError,
                                    colors = colors
                                )
                            }

                            // A 2dp primary-colored bar stands in for the real cursor, which is
                            // transparent, and marks the next cell to fill.
                            if (isFocused) {
                                Box(
                                    modifier = Modifier
                                        .width(2.dp)
                                        .height(26.dp)
                                        .background(colors.primary)
                                )
                            }
                        }
                    }
                }

                // The real text field stays invisible on top of the cells to receive input.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .alpha(0f)
                ) { innerTextField() }
            }
        }
    )
}

/**
 * These cells mirror the live ones: six cells, 56dp tall, 12dp corners, 8dp gaps, all at 0.45
 * alpha.
 */
@Composable
private fun OtpDisabledCells() {
    val colors = authV2Colors()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(0.45f),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        repeat(6) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.card)
                    .border(1.dp, colors.cardOutline, RoundedCornerShape(12.dp))
            )
        }
    }
}

/* ═══════════════════════════════════════════════════════════════
 *  Helpers
 * ═══════════════════════════════════════════════════════════════ */

@Composable
fun AuthV2BackButton(
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // The arrow tint drops to 38% alpha when the button is disabled, alongside IconButton's own
    // disabled state.
    val colors = authV2Colors()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp),
        contentAlignment = Alignment.TopStart
    ) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 8.dp),
            enabled = enabled
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_arrow_left_24),
                contentDescription = stringResource(R.string.auth_v2_back),
                tint = colors.textPrimary.copy(alpha = if (enabled) 1f else 0.38f)
            )
        }
    }
}

/**
 * Negative input clamps to 0:00. Minutes are not capped, so 3725 seconds gives "62:05", and
 * seconds are always padded to two digits.
 */
private fun formatOtpTime(totalSeconds: Int): String {
    val safeSeconds = totalSeconds.coerceAtLeast(0)

    val minutes = safeSeconds / 60

    val remainingSeconds = safeSeconds % 60

    return "%d:%02d".format(minutes, remainingSeconds)

}
