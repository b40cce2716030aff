/*
 * Pulses a placeholder row's alpha 1 → 0.3 → 1 every 2.5 s, repeating forever. Calling
 * startAnimation again while it runs does nothing. stopAnimation cancels the animation and
 * restores full opacity.
 */
package org.elvefen.reels.view.holders

import android.animation.ValueAnimator
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ReelsShimmerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var animator: ValueAnimator? = null

    fun startAnimation() {
        if (animator != null) return
        animator = ValueAnimator.ofFloat(1f, 0.3f, 1f).apply {
            duration = 2500
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { itemView.alpha = it.animatedValue as Float }
            start()
        }
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
        itemView.alpha = 1f
    }
}
