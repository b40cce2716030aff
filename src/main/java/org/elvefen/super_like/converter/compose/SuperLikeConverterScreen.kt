/*
 * Draws the Super Like converter as a bottom sheet: a drag handle, a title bar, a body for the
 * current step, and a pinned footer button. Everything is derived from the ConverterUiState passed
 * in. User actions go back out through the callbacks, so the caller owns all state changes and
 * must supply a new state to move the UI on. The step picks the title, the body and the footer. In
 * the Configure step, the footer button's phase comes from the converting and convertibility
 * flags.
 */
package org.elvefen.super_like.converter.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elvefen.super_like.about.compose.AboutPalette
import org.elvefen.super_like.about.compose.AboutIconButton
import org.elvefen.super_like.about.compose.interFont
import org.elvefen.super_like.about.compose.rememberAboutPalette
import org.elvefen.super_like.converter.state.ConverterStep
import org.elvefen.super_like.converter.state.ConverterUiState
import org.thoughtcrime.securesms.R

/**
 * Cubic-bezier curve that rises steeply and then flattens near the end; only the button-label
 * slide in convertButtonTransition uses it.
 */
private val EaseOutExpo = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/**
 * Holds no state of its own apart from the body's scroll state, so the same ConverterUiState
 * always renders the same sheet.
 */
@Composable
internal fun SuperLikeConverterScreen(
    state: ConverterUiState,
    onEarnedDelta: (Int) -> Unit,
    onMainDelta: (Int) -> Unit,
    onPickEarned: (Int) -> Unit,
    onConvert: () -> Unit,
    onClose: () -> Unit,
) {
    val palette = rememberAboutPalette()
    // Read here and passed to Footer, which adds it to its bottom padding so the button sits above
    // the navigation bar.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // For a Success step this is an empty string, so the title bar shows only the close button.
    val title = stepTitle(state.step)

    // The body below uses weight(1f, fill = false), so the sheet can shrink to fit short content.
    // When the body is tall it gets only the height left over and scrolls, which keeps the footer
    // on screen.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
            .background(palette.pageBackground),
    ) {
        // Bottom-sheet affordances: drag handle + title bar with a trailing X.
        DragHandle(palette = palette)
        TitleBar(title = title, palette = palette, onClose = onClose)

        // Only the step body scrolls and animates; the title bar and the CTA
        // footer stay fixed.
        AnimatedContent(
            targetState = state.step,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false),
            transitionSpec = {
                (
                    slideInVertically(
                        tween(280),
                    ) { it / 4 } + fadeIn(tween(280))
                ) togetherWith (
                    slideOutVertically(
                        tween(280),
                    ) { -it / 4 } + fadeOut(tween(280))
                )
            },
            contentKey = ::stepKey,
            label = "converter-step",
        ) { step ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // This branches on the lambda's own step, not state.step, so the outgoing page
                // keeps drawing itself during the 280 ms slide. Content enters from a quarter of
                // its height below and leaves a quarter upward. stepKey ignores the gained value,
                // so a Success step with a different amount updates in place and does not animate.
                when (step) {
                        // Configure gets the full state and the three adjust/pick callbacks.
                        // Success gets only the gained amount carried by the step itself.
                        ConverterStep.Configure ->
                            ConverterConfigureStep(
                                state = state,
                                palette = palette,
                                onEarnedDelta = onEarnedDelta,
                                onMainDelta = onMainDelta,
                                onPickEarned = onPickEarned,
                            )

                        is ConverterStep.Success ->
                            ConverterSuccessStep(state, step.gained, palette)
                }
            }
        }

        // CTA pinned to the bottom of the sheet.
        Footer(state, palette, bottomInset, onConvert, onClose)
    }
}

@Composable
private fun Footer(
    state: ConverterUiState,
    palette: AboutPalette,
    bottomInset: Dp,
    onConvert: () -> Unit,
    onClose: () -> Unit,
) {
    // Bottom padding is 16 dp plus the navigation-bar inset; for example, a 48 dp inset gives 64
    // dp.
    Box(
        Modifier
            .fillMaxWidth()
            .background(palette.pageBackground)
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 16.dp + bottomInset),
    ) {
        // Unlike the body, the footer swaps at once when the step changes, with no transition.
        when (state.step) {
            ConverterStep.Configure ->
                ConfigureCta(state, palette, onConvert, onClose)
            is ConverterStep.Success ->
                CloseCta(palette, onClose)
        }
    }
}

/**
 * Purely visual: a 20 dp strip with a centred 36×5 pill. No drag gesture is attached here.
 */
@Composable
private fun DragHandle(palette: AboutPalette) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .width(36.dp)
                .height(5.dp)
                .clip(CircleShape)
                .background(palette.textHint.copy(alpha = 0.5f)),
        )
    }
}

@Composable
private fun TitleBar(
    title: String,
    palette: AboutPalette,
    onClose: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This empty 28 dp slot on the left offsets the trailing close button, so the weighted
        // title text sits nearer the middle of the sheet.
        Spacer(Modifier.size(28.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = palette.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFont,
            textAlign = TextAlign.Center,
        )
        AboutIconButton(
            R.drawable.ic_x_20,
            null,
            onClose,
        )
    }
}

/**
 * Button for the Configure step. One composable covers four phases, so the button keeps its size
 * and position while its label animates.
 */
@Composable
private fun ConfigureCta(
    state: ConverterUiState,
    palette: AboutPalette,
    onConvert: () -> Unit,
    onClose: () -> Unit,
) {
    // The order of checks matters. An in-flight conversion wins over every other flag. If nothing
    // can be converted at all, the button becomes Close. Otherwise it shows Convert when the
    // current selection is valid, and Choose when it is not. For example, converting=false,
    // canConvertAnything=true, canConvert=false gives Choose.
    val phase =
        when {
            state.converting -> ConvertButtonPhase.Converting
            !state.canConvertAnything -> ConvertButtonPhase.Close
            state.canConvert -> ConvertButtonPhase.Convert
            else -> ConvertButtonPhase.Choose
        }
    // Choose and Converting are disabled, so onConvert cannot be fired again while a conversion is
    // running or before a valid selection exists.
    val enabled = phase == ConvertButtonPhase.Convert ||
        phase == ConvertButtonPhase.Close

    // Same size, shape and colours as PrimaryButton, so the footer looks unchanged when the sheet
    // switches to CloseCta.
    Button(
        onClick = {
            when (phase) {
                // The click still branches on phase. The else arm is a no-op for the disabled
                // phases.
                ConvertButtonPhase.Close -> onClose()
                ConvertButtonPhase.Convert -> onConvert()
                else -> Unit
            }
        },
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = palette.accent,
            contentColor = palette.onAccent,
            disabledContainerColor = palette.accent.copy(alpha = 0.4f),
            disabledContentColor = palette.onAccent,
        ),
    ) {
        // Only a phase change animates. A change in amount within the Convert phase just updates
        // the text. The slide runs 500 ms over the full label height, while the fade takes 220 ms,
        // so the old label is gone well before the slide settles.
        AnimatedContent(
            targetState = phase,
            transitionSpec = convertButtonTransition(),
            label = "converter-button-phase",
        ) { current ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner appears only in the Converting phase and sits before the label in
                // the row.
                if (current == ConvertButtonPhase.Converting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = palette.onAccent,
                        strokeWidth = 2.dp,
                    )
                }

                // Built from current, not phase, so the outgoing label keeps its old wording while
                // it animates away.
                Text(
                    text = convertPhaseLabel(current, state),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = interFont,
                )
            }
        }
    }
}

/**
 * Only the Convert phase reads the state; the other phases return fixed strings.
 */
@Composable
private fun convertPhaseLabel(
    phase: ConvertButtonPhase,
    state: ConverterUiState,
): String =
    when (phase) {
        ConvertButtonPhase.Close ->
            stringResource(R.string.SuperLike_converter_close)

        ConvertButtonPhase.Choose ->
            stringResource(R.string.SuperLike_converter_cta_choose)

        // state.amount and state.mainGained are passed in that order as the resource's format
        // arguments, so the label tracks every change to the selection.
        ConvertButtonPhase.Convert ->
            stringResource(
                R.string.SuperLike_converter_cta_amount,
                state.amount,
                state.mainGained,
            )

        ConvertButtonPhase.Converting ->
            stringResource(R.string.SuperLike_converter_converting)
    }

/**
 * Always enabled: on the Success step the only action left is to close the sheet.
 */
@Composable
private fun CloseCta(
    palette: AboutPalette,
    onClose: () -> Unit,
) {
    PrimaryButton(
        label = stringResource(R.string.SuperLike_converter_close),
        enabled = true,
        palette = palette,
        onClick = onClose,
    )
}

/**
 * Disabled buttons keep the accent colour at 40% alpha and the same content colour, so the label
 * stays the same colour when the button is disabled.
 */
@Composable
private fun PrimaryButton(
    label: String,
    enabled: Boolean,
    palette: AboutPalette,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = palette.accent,
            contentColor = palette.onAccent,
            disabledContainerColor = palette.accent.copy(alpha = 0.4f),
            disabledContentColor = palette.onAccent,
        ),
    ) {
        Text(
            text = label,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFont,
        )
    }
}

/**
 * An empty title still leaves the Text in the row, so the title bar keeps its 56 dp height.
 */
@Composable
private fun stepTitle(step: ConverterStep): String =
    when (step) {
        ConverterStep.Configure -> stringResource(R.string.SuperLike_converter_title)
        is ConverterStep.Success -> ""
    }

/**
 * Keys only the kind of step. Every Success step shares the key "success", whatever its gained
 * value.
 */
private fun stepKey(step: ConverterStep): String =
    when (step) {
        ConverterStep.Configure -> "configure"
        is ConverterStep.Success -> "success"
    }

// New label slides up from below while the old one leaves upward.
private fun convertButtonTransition(): AnimatedContentTransitionScope<ConvertButtonPhase>.() -> ContentTransform =
    {
        val slide = tween<IntOffset>(500, easing = EaseOutExpo)
        val fade = tween<Float>(220, easing = LinearEasing)
        slideInVertically(slide) { it } +
            fadeIn(fade) togetherWith
            slideOutVertically(slide) { -it } +
            fadeOut(fade)
    }
