/*
 * Pulses a placeholder row's alpha from 1 to 0.3 and back every 2.5 seconds, repeating until
 * stopped.
 */
package org.elvefen.posts_v2.view.holders

import android.animation.ValueAnimator
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PostShimmerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var animator: ValueAnimator? = null

    fun startAnimation() {
        // Keeps the running animator, so repeated starts do not stack animators.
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
