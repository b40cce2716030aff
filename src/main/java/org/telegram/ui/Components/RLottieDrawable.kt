package org.telegram.ui.Components

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath

/**
 * A Lottie animation (the JSON inside a TGS sticker) drawn at a fixed size.
 *
 * [width] and [height] are the size the drawable reports to its view; 0 keeps the animation's own
 * size. With [cacheComposition] the parsed animation is kept in Lottie's cache under its name, so
 * the same sticker is parsed once.
 */
open class RLottieDrawable(
    private val width: Int,
    private val height: Int,
    private val cacheComposition: Boolean,
) : LottieDrawable() {

    /**
     * Builds the drawable from the animation [json]. [colorReplacement] holds pairs of colours
     * (from, to): each fill and stroke drawn in a "from" colour is drawn in its "to" colour.
     */
    constructor(
        json: String,
        name: String,
        width: Int,
        height: Int,
        cacheComposition: Boolean,
        colorReplacement: IntArray?,
    ) : this(width, height, cacheComposition) {
        setJson(json, name)
        colorReplacement?.let { replaceColors(it) }
    }

    /**
     * Parses [json] and shows it, replacing the animation shown before. Throws when the JSON is
     * not a Lottie animation.
     */
    fun setJson(json: String, name: String) {
        val result = LottieCompositionFactory.fromJsonStringSync(json, if (cacheComposition) name else null)
        val composition: LottieComposition = result.value ?: throw IllegalArgumentException("Not a Lottie animation: $name", result.exception)
        setComposition(composition)
    }

    private fun replaceColors(pairs: IntArray) {
        val map = HashMap<Int, Int>()
        for (i in 0 until pairs.size - 1 step 2) map[pairs[i]] = pairs[i + 1]
        addValueCallback(KeyPath("**"), LottieProperty.COLOR) { frame -> map[frame.startValue] ?: frame.startValue }
        addValueCallback(KeyPath("**"), LottieProperty.STROKE_COLOR) { frame -> map[frame.startValue] ?: frame.startValue }
    }

    override fun getIntrinsicWidth(): Int = if (width > 0) width else super.getIntrinsicWidth()

    override fun getIntrinsicHeight(): Int = if (height > 0) height else super.getIntrinsicHeight()
}
