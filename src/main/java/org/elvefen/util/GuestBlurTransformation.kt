package org.elvefen.util

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.Transformation
import org.thoughtcrime.securesms.util.BlurTransformation

/**
 * Blurs a guest's avatar while the guest is locked: the bitmap is scaled down to a quarter and then
 * blurred with [blurRadius] pixels (the host's [BlurTransformation]).
 */
class GuestBlurTransformation(context: Context, blurRadius: Float) :
    Transformation<Bitmap> by BlurTransformation(context, SCALE_FACTOR, blurRadius) {

    private companion object {
        const val SCALE_FACTOR = 0.25f
    }
}
