package org.elvefen.content_base.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import kotlin.ranges.coerceIn

/** Imperative helper that plays the like animation on an overlay view. */
class ContentLikeLottieHelper(
    private var lottieOverlay: LottieAnimationView?,
) {

    private val parentLoc = IntArray(2)

    /** global* = coordinates in the window */
    fun play(
        globalX: Float,
        globalY: Float,
        rotation: Float,
        mediaBounds: Rect,
    ) {

        // If the view isn’t there yet, silently ignore
        val lottie = lottieOverlay ?: return

        // Half sizes keep the whole overlay inside mediaBounds: left 0, right 400, width 100
        // allows centres 50..350.
        val halfW = lottie.width / 2f
        val halfH = lottie.height / 2f

        // clamp to media area
        val targetX = globalX.coerceIn(
            mediaBounds.left + halfW,
            mediaBounds.right - halfW,
        )
        val targetY = globalY.coerceIn(
            mediaBounds.top + halfH,
            mediaBounds.bottom - halfH,
        )

        // LottieAnimationView must be inside a View parent
        val parent = lottie.parent as? View ?: return

        // Global → parent-local coordinates
        parent.getLocationInWindow(parentLoc)

        lottie.apply {


            // Drop old listeners first so an earlier play cannot hide this one.
            removeAllAnimatorListeners()
            cancelAnimation()
            this.rotation = rotation
            // Centre to parent-local top-left: targetX 300, parent at 100, width 80 gives x 160.
            x = targetX - parentLoc[0] - halfW
            y = targetY - parentLoc[1] - halfH

            visibility = View.VISIBLE

            addAnimatorListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    visibility = View.INVISIBLE
                    // Runs once per play.
                    removeAnimatorListener(this)
                }
            })

            playAnimation()
        }
    }

    fun release() {
        lottieOverlay?.cancelAnimation()
        // After this, play returns immediately.
        lottieOverlay = null
    }
}
