package org.elvefen.super_like.converter.state

import androidx.compose.runtime.Immutable
import org.elvefen.request.models.SuperLikeBalance
import kotlin.math.roundToInt

/**
 * Immutable screen state for the super-like converter.
 *
 * All arithmetic lives as derived properties so the view-model and the UI stay
 * in agreement by construction. The amount is kept in *earned units*; the
 * main-balance preview is `round(amount * rate)`.
 */
@Immutable
internal data class ConverterUiState(
    val balance: SuperLikeBalance,
    /** Earned units the user intends to convert. */
    val amount: Int,
    val step: ConverterStep,
    val converting: Boolean,
) {
    // ── bounds & steps ──────────────────────────────────────────────────────
    /** Width of the earned slider step, from [SuperLikeBalance.convertAmountStep], at least 1. */
    val stepEarned: Int get() = balance.convertAmountStep.coerceAtLeast(1)
    /** The matching width on the main slider so both sliders move in lockstep. */
    val stepMain: Int get() = (stepEarned * balance.exchangeRate).roundToInt().coerceAtLeast(1)
    /** Smallest amount that is allowed to convert — [minEarnedBalance], but never below one step. */
    val minToConvert: Int get() = balance.minEarnedBalance.coerceAtLeast(stepEarned)
    /** Largest earned amount the user holds, floored to the step grid. */
    val earnedMax: Int get() = (balance.earnedBalance / stepEarned) * stepEarned
    /** The same range expressed in main units (the ceiling of the main slider). */
    val mainMax: Int get() = (earnedMax * balance.exchangeRate).roundToInt()
    /** Whether the user holds at least the minimum convertible amount right now. */
    val canConvertAnything: Boolean get() = earnedMax >= minToConvert

    // ── derived preview ─────────────────────────────────────────────────────
    /** Points credited to the main balance for the chosen earned amount. */
    val mainGained: Int get() = (amount * balance.exchangeRate).roundToInt()
    /** Earned balance left after this convert. */
    val remaining: Int get() = balance.earnedBalance - amount
    /** Main balance after this convert. */
    val newMain: Int get() = balance.spendableBalance + mainGained
    /** True when there's a chosen amount big enough to commit. */
    val canConvert: Boolean get() = canConvertAnything && amount >= minToConvert

    // ── snaps (UI calls these on slide gestures) ────────────────────────────
    fun snapEarned(raw: Int): Int {
        // Without this guard, coerceIn below would throw, because minToConvert would exceed
        // earnedMax.
        if (!canConvertAnything) return 0
        val clamped = raw.coerceIn(0, earnedMax)
        // With step 30, a raw 100 floors to 90. Pinning up can return minToConvert itself, which
        // may sit off the grid, as with min 50 and step 30.
        val snapped = (clamped / stepEarned) * stepEarned
        // If the user drags below the min-to-convert, pin to the smallest
        // convertible amount.
        return snapped.coerceIn(minToConvert, earnedMax)
    }

    /**
     * With rate 0.5 and step 30, stepMain is 15, so a raw 100 snaps to 90 main and maps back to
     * 180 earned. Rounding both ways means the result need not land on the earned grid.
     */
    fun snapMain(raw: Int): Int {
        if (!canConvertAnything) return 0
        val clampedMain = raw.coerceIn(0, mainMax)
        val snappedMain = (clampedMain / stepMain) * stepMain
        // Inverse-map back to an earned amount, then clamp onto the same
        // allowed range as snapEarned.
        val earnedFromMain = (snappedMain / balance.exchangeRate).roundToInt()
        // Same bounds as snapEarned, so both sliders yield amounts in one range.
        return earnedFromMain.coerceIn(minToConvert, earnedMax)
    }
}
