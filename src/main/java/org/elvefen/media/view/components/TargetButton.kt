/*
 * Draws a full-width text strip with an optional trailing icon onto a host canvas, and hit-tests
 * touches against the same strip. configure must run first to set the paint, padding, icon and
 * redraw callback; setText and then layout fix the trimmed text and its position, and draw and
 * isPressed read that state. scheduleShow waits three seconds and slides the strip up from below.
 * A further two seconds after the slide, it blends in a background taken from the dominant colour
 * of a small bitmap of the media, with black or white text for contrast. Colours are kept in an
 * LruCache shared by all instances and keyed by post id, so a post seen before shows at once in
 * its colours.
 */
package org.elvefen.media.view.components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.LruCache
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class TargetButton : DrawableItem {

	private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

	private val bgPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

	private val bgRect = RectF()

	private var offsetX: Float = 0f
	/**
	 * Zero keeps the strip hidden and untouchable; it is raised to one only by the slide animator
	 * or a cache hit in scheduleShow.
	 */
	var slideProgress: Float = 0f
		private set
	/**
	 * Extra downward shift of the baseline; it starts at one full strip height below rest and
	 * shrinks to zero as the slide finishes.
	 */
	var animOffsetY: Float = 0f
		private set
	private var bgColor: Int = DEFAULT_BG
	private var textColor: Int = 0
	private var cornerRadius: Float = 0f
	private var paddingH: Int = 0
	private var paddingV: Float = 0f
	/**
	 * This is the text baseline at rest, not the strip top: the background reaches ascent plus
	 * paddingV above it and descent plus paddingV below it.
	 */
	private var baselineY: Float = 0f
	private var fullWidth: Int = 0
	private var source: String? = null
	private var trimmed: String? = null
	private var textWidth: Float = 0f
	private var cachedAscent: Float = 0f
	private var cachedDescent: Float = 0f

	private var endDrawable: Drawable? = null
	private var endDrawableSize: Int = 0
	private val drawableBounds = Rect()

	private var requestManager: RequestManager? = null

	private var slideAnimator: ValueAnimator? = null
	private var colorAnimator: ValueAnimator? = null
	private var showRunnable: Runnable? = null
	private var colorRunnable: Runnable? = null
	private var paletteTarget: CustomTarget<Bitmap>? = null

	private var invalidate: (() -> Unit)? = null

	fun configure(
		textSize: Int,
		font: Typeface,
		paddingH: Int,
		paddingV: Int,
		cornerRadius: Float = 0f,
		endIcon: Drawable?,
		endIconSize: Int,
		invalidate: () -> Unit,
	) {
		textPaint.textSize = textSize.toFloat()
		textPaint.typeface = font
		textPaint.textAlign = Paint.Align.LEFT
		// Ascent is negative and descent positive, so descent minus ascent is the text height used
		// by every layout, draw and hit-test step.
		cachedAscent = textPaint.ascent()
		cachedDescent = textPaint.descent()
		this.paddingH = paddingH
		this.paddingV = paddingV.toFloat()
		this.cornerRadius = cornerRadius
		// Mutated so the setTint calls in draw do not change the tint of other drawables sharing
		// this one's state.
		this.endDrawable = endIcon?.mutate()
		this.endDrawableSize = endIconSize
		this.invalidate = invalidate
	}

	fun setRequestManager(rm: RequestManager?) {
		requestManager = rm
	}

	fun setText(text: String?) {
		source = text
		trimmed = text
	}

	fun layout(fullWidth: Int, mediaBottom: Int, startX: Float = 0f) {
		this.fullWidth = fullWidth
		measure()
		if (!isNotEmpty()) return
		// For ascent -30, descent 8 and paddingV 10, the height is 58, so with mediaBottom 500 the
		// baseline is 500-58+10+30=482, and the background bottom lands at 482+8+10=500.
		val bgTop = mediaBottom - getFullHeight() + paddingV - cachedAscent
		setPosition(startX, bgTop)
	}

	override fun measure() {
		val text = source
		if (text.isNullOrEmpty()) {
			trimmed = null
			textWidth = 0f
			return
		}

		// An icon takes its own size plus one more paddingH gap between the text and the icon.
		val drawableSpace = if (endDrawable != null) endDrawableSize + paddingH else 0
		val maxTextWidth = (fullWidth - paddingH * 2 - drawableSpace).coerceAtLeast(0)
		val measured = textPaint.measureText(text)

		if (measured <= maxTextWidth) {
			trimmed = text
			textWidth = measured
			return
		}

		val ellipsis = "..."
		val ellipsisW = textPaint.measureText(ellipsis)
		// For maxTextWidth 200 and an ellipsis 20 wide, breakText keeps the leading characters
		// that fit in 180; if the ellipsis alone overflows, no characters are kept and only the
		// ellipsis remains.
		val maxBreakW = (maxTextWidth - ellipsisW).coerceAtLeast(0f)

		val measuredWidth = FloatArray(1)
		val chars = textPaint.breakText(text, true, maxBreakW, measuredWidth)
		trimmed = text.substring(0, chars) + ellipsis
		textWidth = measuredWidth[0] + ellipsisW
	}

	override fun setPosition(x: Float, y: Float) {
		this.offsetX = x
		this.baselineY = y
	}

	override fun draw(canvas: Canvas) {
		val text = trimmed ?: return
		// Before the slide starts, nothing is drawn, even when text is set.
		if (slideProgress <= 0f) return

		val textY = baselineY + animOffsetY

		bgPaint.color = bgColor
		val bgTop = textY + cachedAscent - paddingV
		val bgBottom = textY + cachedDescent + paddingV
		// The background always spans fullWidth, whatever the width of the text.
		bgRect.set(offsetX, bgTop, offsetX + fullWidth, bgBottom)
		canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, bgPaint)

		textPaint.color = textColor
		canvas.drawText(text, offsetX + paddingH, textY, textPaint)

		val drawable = endDrawable
		if (drawable != null) {
			val drawLeft = (offsetX + fullWidth - paddingH - endDrawableSize).toInt()
			// Centres the icon in the ascent-to-descent box: a 38 px box with a 24 px icon puts
			// its top 7 px below the ascent line.
			val drawTop = (textY + cachedAscent + ((cachedDescent - cachedAscent) - endDrawableSize) / 2f).toInt()
			drawableBounds.set(drawLeft, drawTop, drawLeft + endDrawableSize, drawTop + endDrawableSize)
			drawable.bounds = drawableBounds
			// Tinting with textColor each frame lets the icon follow the colour blend.
			drawable.setTint(textColor)
			drawable.draw(canvas)
		}
	}

	override fun isPressed(event: MotionEvent?): Boolean {
		if (event == null) return false
		if (trimmed == null || slideProgress <= 0f) return false
		val textY = baselineY + animOffsetY
		val top = textY + cachedAscent - paddingV
		val bottom = textY + cachedDescent + paddingV
		// The hit box includes animOffsetY, so during the slide the touch area moves with the
		// drawn strip.
		return offsetX <= event.x && event.x <= offsetX + fullWidth && top <= event.y && event.y <= bottom
	}

	fun isNotEmpty(): Boolean = !trimmed.isNullOrEmpty()

	fun getFullHeight(): Int {
		if (!isNotEmpty()) return 0
		return (cachedDescent - cachedAscent).toInt() + (paddingV * 2).toInt()
	}

	/**
	 * Schedule show with 3s delay, or instantly if the colors for [postId] are already cached.
	 * [postId] — used as palette cache key.
	 * [mediaUrl] — actual URL to load for palette extraction.
	 */
	fun scheduleShow(view: View, postId: Long, mediaUrl: String?) {
		// Drops any delayed show or colour reveal still queued from an earlier call before the new
		// state is set up.
		cancelPending(view)
		if (slideProgress > 0f) return
		if (!isNotEmpty()) return

		val key = postId

		val cached = colorCache[key]
		// A post whose colours are already cached shows fully at once, with no slide and no delay.
		if (cached != null) {
			slideProgress = 1f
			animOffsetY = 0f
			bgColor = cached.first
			textColor = cached.second
			invalidate?.invoke()
			return
		}

		slideProgress = 0f
		// Parks the strip one full height below rest, so the slide lifts it into place.
		animOffsetY = getFullHeight().toFloat()
		bgColor = DEFAULT_BG
		textColor = 0

		showRunnable = Runnable { startSlideUp(view, key, mediaUrl) }
		view.postDelayed(showRunnable, SHOW_DELAY)
	}

	fun cancelPending(view: View) {
		showRunnable?.let { view.removeCallbacks(it) }
		colorRunnable?.let { view.removeCallbacks(it) }
		showRunnable = null
		colorRunnable = null
	}

	fun clear(view: View) {
		cancelAll(view)
		source = null
		trimmed = null
		textWidth = 0f
		slideProgress = 0f
		animOffsetY = 0f
		bgColor = DEFAULT_BG
		textColor = 0
	}

	/**
	 * The height is read when the slide starts, so a layout change during the delay is taken into
	 * account.
	 */
	private fun startSlideUp(view: View, key: Long, mediaUrl: String?) {
		val h = getFullHeight().toFloat()
		bgColor = DEFAULT_BG
		textColor = Color.WHITE

		slideAnimator?.cancel()
		slideAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
			duration = SLIDE_DURATION
			interpolator = DecelerateInterpolator()
			addUpdateListener { anim ->
				slideProgress = anim.animatedValue as Float
				// With h 58 and progress 0.5, the strip is drawn 29 px below rest.
				animOffsetY = h * (1f - slideProgress)
				invalidate?.invoke()
			}
			addListener(object : AnimatorListenerAdapter() {
				private var cancelled = false

				override fun onAnimationCancel(animation: Animator) {
					cancelled = true
				}

				override fun onAnimationEnd(animation: Animator) {
					// The colour reveal is queued only after the slide ends, COLOR_DELAY later. A slide
					// cancelled by clear() or a new slide ends too, and queues nothing.
					if (cancelled) return
					colorRunnable = Runnable { revealColor(key, mediaUrl) }
					view.postDelayed(colorRunnable, COLOR_DELAY)
				}
			})
			start()
		}
	}

	private fun revealColor(key: Long, mediaUrl: String?) {
		// The cache is checked again because another instance may have filled it during the
		// delays.
		val cached = colorCache[key]
		if (cached != null) {
			animateColorTo(cached.first, cached.second)
			return
		}
		// Without a URL the strip stays white text on a transparent background.
		if (mediaUrl == null) return

		// The target is kept so that cancelAll can clear the request and stop a later palette
		// callback.
		paletteTarget = object : CustomTarget<Bitmap>() {
			override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
				Palette.from(resource).generate { p ->
					val swatch = p?.dominantSwatch
					if (swatch != null) {
						var rawColor = swatch.rgb
						// Near-white dominant colours are replaced, and the text colour is then
						// chosen against the replacement.
						if (isWhiteShade(rawColor)) rawColor = FALLBACK_COLOR
						val txtColor = contrastingTextColor(rawColor)
						colorCache.put(key, rawColor to txtColor)
						animateColorTo(rawColor, txtColor)
					}
				}
			}

			override fun onLoadCleared(placeholder: Drawable?) {}
		}

		// A 100 by 100 bitmap is enough for palette extraction; with no request manager, nothing
		// is loaded.
		requestManager?.asBitmap()?.load(mediaUrl)?.override(100, 100)?.into(paletteTarget!!)
	}

	private fun animateColorTo(targetBg: Int, targetTxt: Int) {
		colorAnimator?.cancel()
		// The blend starts from the current colours, so a new reveal continues smoothly from
		// wherever an earlier one stopped.
		val startBg = bgColor
		val startTxt = textColor
		colorAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
			duration = SLIDE_DURATION
			addUpdateListener { anim ->
				val f = anim.animatedValue as Float
				bgColor = ColorUtils.blendARGB(startBg, targetBg, f)
				textColor = ColorUtils.blendARGB(startTxt, targetTxt, f)
				invalidate?.invoke()
			}
			start()
		}
	}

	private fun cancelAll(view: View) {
		cancelPending(view)
		slideAnimator?.cancel()
		slideAnimator = null
		colorAnimator?.cancel()
		colorAnimator = null
		// Clearing the Glide target stops onResourceReady from running after the strip has been
		// reset.
		paletteTarget?.let { requestManager?.clear(it) }
		paletteTarget = null
	}

	private fun contrastingTextColor(bg: Int): Int {
		// Backgrounds with relative luminance above 0.4 get black text: white, with luminance 1,
		// gets black, and pure red, with about 0.21, gets white.
		return if (ColorUtils.calculateLuminance(bg) > 0.4) Color.BLACK else Color.WHITE
	}

	private fun isWhiteShade(color: Int): Boolean {
		// All three channels must exceed 220 on the 0 to 255 scale.
		return Color.red(color) > 220 && Color.green(color) > 220 && Color.blue(color) > 220
	}

	companion object {
		const val SHOW_DELAY = 3000L
		private const val COLOR_DELAY = 2000L
		private const val SLIDE_DURATION = 350L
		private const val COLOR_DURATION = 350L
		private const val DEFAULT_BG: Int = Color.TRANSPARENT
		private val FALLBACK_COLOR = Color.parseColor("#007AFF")
		/**
		 * Holds up to 50 posts' background and text colour pairs, shared by every instance of the
		 * class.
		 */
		private val colorCache = LruCache<Long, Pair<Int, Int>>(50)
	}
}
