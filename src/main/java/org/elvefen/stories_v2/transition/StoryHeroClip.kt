/*
 * Clips a content view to a rounded rect that grows from a hero rect to the view's full bounds as
 * progress goes from 0 to 1. The outline provider reads hero, hasHero and progress each time the
 * outline is rebuilt. setProgress invalidates the outline, but setHero does not, so a new hero
 * shows only at the next invalidation.
 */
package org.elvefen.stories_v2.transition

import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider

class StoryHeroClip(
    private val content: View,
) {
    private val hero = Rect()
    private var hasHero = false
    private var progress = 1f

    init {
        content.clipToOutline = true
        content.outlineProvider =
            object : ViewOutlineProvider() {
                override fun getOutline(
                    view: View,
                    outline: Outline,
                ) {
                    val width = view.width
                    val height = view.height
                    // The outline uses the full bounds when there is no hero, when progress has
                    // reached 1, or when the view has no size yet.
                    if (!hasHero || progress >= 1f || width == 0 || height == 0) {
                        outline.setRect(0, 0, width, height)
                        return
                    }

                    // Centre and size blend toward the view. For example, a 100-wide hero at
                    // progress 0.5 in a 500-wide view gives a half width of (100 + 400 * 0.5) / 2
                    // = 150.
                    val centerX = hero.exactCenterX() + ((width / 2f) - hero.exactCenterX()) * progress
                    val centerY = hero.exactCenterY() + ((height / 2f) - hero.exactCenterY()) * progress
                    val halfWidth = (hero.width() + (width - hero.width()) * progress) / 2f
                    val halfHeight = (hero.height() + (height - hero.height()) * progress) / 2f
                    // The corner radius starts at half the hero width, a circle for a square hero,
                    // and shrinks to 0 at progress 1.
                    outline.setRoundRect(
                        (centerX - halfWidth).toInt(),
                        (centerY - halfHeight).toInt(),
                        (centerX + halfWidth).toInt(),
                        (centerY + halfHeight).toInt(),
                        (hero.width() / 2f) * (1f - progress),
                    )
                }
            }
    }

    fun setHero(rect: Rect) {
        hero.set(rect)
        // An empty rect turns the hero shape off, so the outline stays at full bounds.
        hasHero = !rect.isEmpty
    }

    fun setProgress(value: Float) {
        progress = value
        content.invalidateOutline()
    }
}
