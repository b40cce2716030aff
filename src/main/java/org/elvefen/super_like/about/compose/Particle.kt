package org.elvefen.super_like.about.compose

/**
 * One animated particle: a drawable [iconRes] of size [sizeDp], moving toward
 * ([targetDxDp],[targetDyDp]) with [scale] and [rotationDeg], reaching [peakAlpha], over
 * [durationMs] after [delayMs].
 */
internal data class Particle(
    val iconRes: Int,
    val sizeDp: Int,
    val targetDxDp: Int,
    val targetDyDp: Int,
    val scale: Float,
    val rotationDeg: Float,
    val peakAlpha: Float,
    val durationMs: Long,
    val delayMs: Long
)
