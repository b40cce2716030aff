package org.telegram.ui.Components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.airbnb.lottie.LottieDrawable

/**
 * Image view that plays an [RLottieDrawable]; other images (placeholders, error icons) are shown
 * with the usual ImageView setters.
 */
open class RLottieImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    private var animatedDrawable: RLottieDrawable? = null
    private var autoRepeat = false

    /**
     * Whether the next [playAnimation] loops; set it before playing.
     */
    fun setAutoRepeat(repeat: Boolean) {
        autoRepeat = repeat
    }

    fun setAnimation(drawable: RLottieDrawable) {
        if (animatedDrawable !== drawable) animatedDrawable?.stop()
        animatedDrawable = drawable
        setImageDrawable(drawable)
    }

    fun playAnimation() {
        val drawable = animatedDrawable ?: return
        drawable.repeatCount = if (autoRepeat) LottieDrawable.INFINITE else 0
        drawable.playAnimation()
    }

    fun stopAnimation() {
        animatedDrawable?.stop()
    }

    /**
     * Stops the animation and takes it off the view.
     */
    fun clearAnimationDrawable() {
        animatedDrawable?.stop()
        if (drawable === animatedDrawable) setImageDrawable(null)
        animatedDrawable = null
    }

}
