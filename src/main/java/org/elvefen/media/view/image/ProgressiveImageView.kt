/*
 * An image view that loads a URL through Glide, shows a blurred thumbnail first, and draws a
 * circular progress arc over itself while loading or error text on failure. load registers a
 * progress listener with GlideProgressInterceptor under the URL. Network-thread callbacks store a
 * percent in a volatile field and post a repaint, and onDraw copies it on the main thread. The
 * Glide RequestListener ends the load by setting the final state and unregistering the URL. The
 * arc appears only once a load has lasted PROGRESS_SHOW_DELAY_MS, so fast or cached loads never
 * flash it.
 */
package org.elvefen.media.view.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.BlurTransformation

class ProgressiveImageView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    // LOADING draws the arc and ERROR draws text; IDLE and SUCCESS add nothing over the image.
    enum class State { IDLE, LOADING, SUCCESS, ERROR }

    // URL whose listener is currently registered; null when none is.
    private var currentUrl: String? = null

    // Indicator attrs
    private var indicatorSize = 0f
    private var trackThickness = 0f

    // Progress state
    private var state = State.IDLE
    // Last percent copied from pendingPercent in onDraw, in the range 0 to 100.
    private var progress = 0
    // Uptime at which the load started; 0 means no active load, which suppresses the arc.
    private var loadStartTime = 0L

    // Background thread signals percent, main thread reads it in onDraw
    @Volatile
    private var pendingPercent = -1

    // Progress indicator painting
    private val arcRect = RectF()
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    // Error indicator painting
    private var errorText = ""
    private val errorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.SANS_SERIF
    }

    // Applied only to the thumbnail request, not to the full image.
    private val blurTransformation = BlurTransformation(context, BLUR_SAMPLE_FACTOR, BLUR_RADIUS)

    init {
        applyAttrs(attrs)
    }

    fun load(
        url: String,
        thumbnailUrl: String?,
        overrideWidth: Int,
        overrideHeight: Int,
        requestManager: RequestManager
    ) {
        // Clears any previous request first, so its cleanup cannot affect the new load's state.
        requestManager.clear(target)
        // Clearing may already have unregistered through onResourceCleared; otherwise this removes
        // the previous URL's listener.
        unregisterProgress()
        currentUrl = url
        pendingPercent = -1
        progress = 0
        state = State.LOADING
        loadStartTime = SystemClock.uptimeMillis()
        // re-draw after the delay to draw progress
        postInvalidateDelayed(PROGRESS_SHOW_DELAY_MS)
        GlideProgressInterceptor.addListener(url, progressListener)

        // Null when no thumbnail URL is given, so no thumbnail is requested.
        val thumbnailRequest = thumbnailUrl?.let {
            requestManager.load(it).transform(blurTransformation)
        }

        requestManager
            .load(url)
            .apply(LOAD_OPTIONS)
            .downsample(downsampleForScaleType())
            .thumbnail(thumbnailRequest)
            .transition(DrawableTransitionOptions.withCrossFade(CROSS_FADE_MS))
            .override(overrideWidth, overrideHeight)
            .listener(loadListener)
            .into(target)
    }

    // Fit-style scale types show the whole image, so decoding fits inside the bounds. Other types
    // such as CENTER_CROP need a bitmap that covers the bounds, hence CENTER_OUTSIDE.
    private fun downsampleForScaleType() =
        when (scaleType) {
            ImageView.ScaleType.FIT_CENTER,
            ImageView.ScaleType.FIT_START,
            ImageView.ScaleType.FIT_END,
            ImageView.ScaleType.CENTER_INSIDE -> DownsampleStrategy.FIT_CENTER
            else -> DownsampleStrategy.CENTER_OUTSIDE
        }

    // IDLE stops onDraw from drawing any indicator. Unregistering first keeps further progress
    // from reaching this view.
    fun clear(requestManager: RequestManager) {
        unregisterProgress()
        state = State.IDLE
        progress = 0
        requestManager.clear(target)
    }

    // Runs on whatever thread reads the body; it writes only the volatile field and requests a
    // repaint, which View allows from off the main thread.
    private val progressListener = GlideProgressListener { _, _, percent ->
        // Called from a background thread, store value and post a repaint
        pendingPercent = percent
        postInvalidateOnAnimation()
    }

    private val target = object : CustomViewTarget<ProgressiveImageView, Drawable>(this) {
        override fun onResourceReady(
            resource: Drawable,
            transition: Transition<in Drawable>?
        ) {
            setImageDrawable(resource)
            // unregisterProgress & finish state handled by loadListener
        }

        // Intentionally empty: failure is shown by the ERROR state drawn in onDraw.
        override fun onLoadFailed(errorDrawable: Drawable?) { }

        // Runs when Glide clears this target, for example at the start of a new load or clear, and
        // drops any registered progress listener.
        override fun onResourceCleared(placeholder: Drawable?) {
            unregisterProgress()
            setImageDrawable(placeholder)
        }
    }

    private val loadListener = object : RequestListener<Drawable> {
        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            onLoadComplete(State.SUCCESS)
            // Return false to allow Glide to set the resource on the target
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            onLoadComplete(State.ERROR)
            // Returning false lets Glide still pass the failure to the target.
            return false
        }
    }

    // The state is set before invalidate so the redraw shows the final result. After
    // unregistering, any late percent is ignored because the state is no longer LOADING.
    private fun onLoadComplete(newState: State) {
        state = newState
        unregisterProgress()
        invalidate()
    }

    private fun unregisterProgress() {
        currentUrl?.let { GlideProgressInterceptor.removeListener(it) }
        currentUrl = null
        // Zeroing the start time disables the arc even if the state stays LOADING.
        loadStartTime = 0L
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        when (state) {
            State.LOADING -> {
                // -1 means no update since load began, so progress keeps its reset value of 0.
                pendingPercent.let { percent ->
                    if (percent >= 0) progress = percent
                }
                // Example: for a load started at 1000 ms and drawn at 1150 ms, 150 is below 200,
                // so nothing is drawn yet and the delayed invalidate from load redraws later.
                if (loadStartTime > 0 &&
                    SystemClock.uptimeMillis() - loadStartTime >= PROGRESS_SHOW_DELAY_MS
                ) {
                    drawProgress(canvas)
                }
            }

            State.ERROR -> drawError(canvas)

            else -> { /* draw nothing */ }
        }
    }

    // Draws a circle of diameter indicatorSize centred in the view. The full faint track goes
    // first, then the progress arc on top.
    private fun drawProgress(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val arcRadius = indicatorSize / 2f
        arcRect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius)
        // draw background arc track
        canvas.drawArc(arcRect, 0f, 360f, false, trackPaint)
        // draw progress arc
        if (progress > 0) {
            // The arc starts at 12 o'clock and sweeps clockwise 3.6 degrees per percent; 25
            // percent sweeps 90 degrees to 3 o'clock.
            canvas.drawArc(arcRect, ARC_START_ANGLE, progress * 360f / 100f, false, arcPaint)
        }
    }

    private fun drawError(canvas: Canvas) {
        if (errorText.isEmpty()) return
        val cx = width / 2f
        // ascent is negative and descent positive, so subtracting their average moves the baseline
        // to centre the text vertically.
        val cy = height / 2f - (errorPaint.ascent() + errorPaint.descent()) / 2f
        canvas.drawText(errorText, cx, cy, errorPaint)
    }

    private fun applyAttrs(attrs: AttributeSet?) {
        // With no attributes, the size and thickness stay 0 and errorText stays empty, so
        // drawError returns early.
        if (attrs == null) return
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ProgressiveImageView)
        try {
            val density = resources.displayMetrics.density

            // The defaults are 70dp and 2dp converted to pixels; at density 3 they become 210px
            // and 6px.
            indicatorSize = ta.getDimensionPixelSize(
                R.styleable.ProgressiveImageView_piv_indicatorSize,
                (70 * density).toInt()
            ).toFloat()

            trackThickness = ta.getDimensionPixelSize(
                R.styleable.ProgressiveImageView_piv_trackThickness,
                (2 * density).toInt()
            ).toFloat()

            val indicatorColor = ta.getColor(
                R.styleable.ProgressiveImageView_piv_indicatorColor,
                ContextCompat.getColor(context, R.color.hint_color)
            )

            arcPaint.apply {
                strokeWidth = trackThickness
                color = indicatorColor
            }

            trackPaint.apply {
                strokeWidth = trackThickness
                // Keeps the indicator's RGB and replaces its alpha with 0x40. Example: 0xFF336699
                // becomes 0x40336699.
                color = (indicatorColor and 0x00FFFFFF) or (0x40 shl 24)
            }

            errorText = ta.getString(R.styleable.ProgressiveImageView_piv_errorTxt) ?: ""

            errorPaint.apply {
                // Defaults to 0 when the attribute is absent.
                textSize = ta.getDimensionPixelSize(
                    R.styleable.ProgressiveImageView_piv_errorTxtSize,
                    0
                ).toFloat()
                color = ta.getColor(
                    R.styleable.ProgressiveImageView_piv_errorTxtColor,
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
            }
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            ta.recycle()
        }
    }

    companion object {
        private const val PROGRESS_SHOW_DELAY_MS = 200L
        private const val ARC_START_ANGLE = -90f
        private const val CROSS_FADE_MS = 120
        private const val BLUR_RADIUS = 25f
        private const val BLUR_SAMPLE_FACTOR = 0.12f

        /**
         * Caches both source data and transformed results on disk. Transformed bitmaps are written
         * as JPEG at quality 90, and preload shares these options.
         */
        private val LOAD_OPTIONS: RequestOptions =
            RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .encodeQuality(90)
                .encodeFormat(Bitmap.CompressFormat.JPEG)

        /**
         * Fetches an image into Glide's caches without a view. With both sizes positive it loads
         * at that size; otherwise preload() loads at the original size.
         */
        fun preload(requestManager: RequestManager, url: String, width: Int, height: Int) {
            val request = requestManager.load(url)
                .apply(LOAD_OPTIONS)
                .downsample(DownsampleStrategy.FIT_CENTER)

            if (width > 0 && height > 0) {
                request.preload(width, height)
            } else {
                request.preload()
            }
        }
    }
}
