/*
 * Renders one story segment as a custom ViewGroup: a media card child shows the image, a lazily
 * created video, a text segment or an inflated denied-story placeholder, and all chrome is painted
 * straight onto the canvas in dispatchDraw. The constructor reads every colour and dimension from
 * styled attributes, and onFinishInflate then finds the card's children. The host supplies the
 * request manager, player pool and callback, calls bind once per story, then calls showSegment for
 * each segment and setProgress as time passes. onMeasure positions every chrome component and
 * sizes the card to the height above the footer strip. Touches go to the caption first, then to
 * chrome hit targets, and otherwise to the gesture arbiter, whose tap, hold and drag results
 * return through the listener overrides and go on to the Callback.
 */
package org.elvefen.stories_v2.view

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.bumptech.glide.RequestManager
import com.google.android.exoplayer2.PlaybackException

import java.util.Locale

import kotlin.jvm.JvmOverloads

import org.elvefen.domain.stories.model.DeniedReason
import org.elvefen.domain.stories.model.ReplyRestriction
import org.elvefen.domain.stories.model.SegmentContent
import org.elvefen.domain.stories.model.StoryAuthor
import org.elvefen.domain.stories.model.StoryMedia
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.media.view.components.AvatarDrawComponent
import org.elvefen.media.view.components.ExpandableText
import org.elvefen.media.view.components.ExpandableTextLinkCallback
import org.elvefen.media.view.components.GradientOverlay
import org.elvefen.media.view.components.LineText
import org.elvefen.media.view.components.ViewClickableIcon
import org.elvefen.media.view.image.ProgressiveImageView
import org.elvefen.media.view.video.MediaVideoView
import org.elvefen.stories_v2.gesture.StoryGestureArbiter
import org.elvefen.stories_v2.state.OverlayState
import org.elvefen.stories_v2.view.components.ProgressComponent
import org.elvefen.stories_v2.view.components.ReactionLayer
import org.elvefen.stories_v2.view.components.StoryFooterComponent
import org.elvefen.stories_v2.view.components.StoryUploadBarComponent
import org.elvefen.stories_v2.view.components.StoryUploadPhase
import org.elvefen.utils.ContextUtils
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.DateUtils

/**
 * One story segment: the media card (image, video or text) with the chrome (progress, avatar,
 * header, icons, caption, footer) and the reaction layer drawn on top of it.
 *
 * It is also the [StoryGestureArbiter.Listener]: taps, hold and drag over the content are decided
 * here and delivered to the host.
 */
class StorySegmentItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr), MediaVideoView.PlayerListener,
    StoryGestureArbiter.Listener, ExpandableTextLinkCallback {

    /** Events for the host. */
    interface Callback {
        /**
         * onTapForward and onTapBackward send these only when the bound story is not denied.
         */
        fun onTapNext()
        fun onTapPrevious()

        /** The author header (avatar, name or time) was tapped. */
        fun onAuthorClick(authorId: String, isSelf: Boolean)

        /** The anonymous-viewing badge was tapped. */
        fun onAnonymousBadgeTap()

        /**
         * Receives true when a long press starts and also when a vertical drag starts. Receives
         * false when the hold ends or when a drag is released without dismissing.
         */
        fun onHold(holding: Boolean)
        fun onDismiss()
        /**
         * The index passed to this and the next two methods is videoIndex, the value recorded by
         * the most recent showVideo call.
         */
        fun onSegmentError(index: Int)
        fun onSegmentVideoEnded(index: Int)
        fun onSegmentBuffering(index: Int, buffering: Boolean)
        /**
         * Sent after every playReaction call, including the heart reaction started by the footer's
         * like action.
         */
        fun onReact()
        fun onDelete()
        /**
         * Forwarded from ExpandableText through onExpandChanged.
         */
        fun onCaptionExpanded(expanded: Boolean)
        fun onUploadDelete()

        /** Vertical drag of the content; fraction is 0..1 toward dismissing. */
        fun onDismissDrag(fraction: Float)

        /**
         * Receives CONTEXT_MENU for the more icon, KEYBOARD for reply, SHARE for both share and
         * send, and VIEWERS for the views count.
         */
        fun onOverlay(overlay: OverlayState)
        fun onCaptionLinkClicked(url: String)
        /**
         * Receives the new state returned by footer.toggleLike, sent after the heart reaction has
         * been started.
         */
        fun onLikeToggle(liked: Boolean)
    }

    /** What a tap on the chrome resolved to. */
    sealed interface ChromeTarget {
        /**
         * onTouchEvent checks the target stored at ACTION_DOWN against a fresh hit test at
         * ACTION_UP using equality. Data objects therefore match themselves, and a Footer target
         * matches only when its action is the same.
         */
        data object Close : ChromeTarget
        data object More : ChromeTarget
        data object Author : ChromeTarget
        data object AnonBadge : ChromeTarget
        data object UploadDelete : ChromeTarget
        data class Footer(val action: StoryFooterComponent.Action) : ChromeTarget
    }

    /** All fixed dimensions, read once from the styled attributes in the constructor. */
    class Dimensions(
        val cardRadius: Float,
        val footerHeight: Float,
        val sidePadding: Int,
        val gap: Int,
        val chromeTopInset: Int,
        val avatarTopGap: Int,
        val avatarTextGap: Int,
        val avatarRadius: Int,
        val progressBarHeight: Float,
        val textSize: Int,
        val badgeTextSize: Int,
        val iconSize: Int,
        val badgeIconSize: Int,
        val pillHeight: Float,
        val reactionSize: Float,
        val dismissThreshold: Float,
    )

    /**
     * Both values read 0 until ensureVideo has created the video view.
     */
    val videoPositionMs: Long get() = video?.getCurrentPosition() ?: 0L
    val videoDurationMs: Long get() = video?.getDuration() ?: 0L

    /**
     * mediaCard, image and text are assigned in onFinishInflate, so the view must be inflated from
     * a layout that contains these ids before it is measured or bound.
     */
    private lateinit var mediaCard: FrameLayout
    private lateinit var image: ProgressiveImageView
    /**
     * Created on first use by ensureVideo and kept afterwards. onDetachedFromWindow resets it but
     * keeps the instance.
     */
    private var video: MediaVideoView? = null
    private lateinit var text: TextSegmentView
    /**
     * Stays null until setRequestManager is called. Until then image loads and clears are skipped.
     */
    private var requestManager: RequestManager? = null
    /**
     * While this is null, showVideo attaches nothing and detachVideo does nothing.
     */
    private var playerPool: VideoPlayerPool? = null

    /**
     * Assigned inside the init try block before any setup call that reads it.
     */
    private val dimensions: Dimensions
    private val gestureArbiter: StoryGestureArbiter
    /**
     * Both colours default to 0 and are read first in init, because clickableIcon, setupName,
     * setupAnonBadge and setupCaption all use them.
     */
    private var iconsColor: Int = 0
    private var textColor: Int = 0
    private var titleBadgeSize = 0
    private var titleBadgePadding = 0
    /**
     * Set by bind and passed unchanged to onAuthorClick. authorIsSelf also decides whether
     * setViewCount has any effect.
     */
    private var authorId: String = ""
    private var authorIsSelf: Boolean = false
    /**
     * A non-null value marks a denied story. It hides most chrome, blocks content taps and lets
     * the media card use the full height.
     */
    private var unavailableReason: DeniedReason? = null
    /**
     * Inflated from its ViewStub on the first showUnavailable call, then shown or hidden on later
     * binds.
     */
    private var unavailableView: View? = null

    private val topGradient = GradientOverlay(GradientOverlay.Direction.TOP_TO_BOTTOM)
    private val progress = ProgressComponent()
    private val avatar = AvatarDrawComponent()
    private val nameText = LineText(Paint.Align.LEFT)
    private val timeText = LineText(Paint.Align.LEFT)
    private val anonBadge = LineText(Paint.Align.LEFT)
    private val footer = StoryFooterComponent()
    private val uploadBar = StoryUploadBarComponent()

    private val moreIcon: ViewClickableIcon
    private val closeIcon: ViewClickableIcon

    /**
     * Any change in the layer triggers a repaint of this view.
     */
    private val reactionLayer = ReactionLayer { invalidate() }
    /**
     * This view is the ExpandableTextLinkCallback, so expand, link and animation events from the
     * caption arrive in the overrides at the end of the class.
     */
    private val captionText = ExpandableText(this)
    private val captionGradient = GradientOverlay(GradientOverlay.Direction.BOTTOM_TO_TOP, CAPTION_SCRIM)
    /**
     * Stays 0 until positionComponents runs, and setCaption waits for it before breaking the text
     * into lines.
     */
    private var captionWidth = 0
    /**
     * The caption's anchor at the bottom, a gap above the end of the media area.
     */
    private var captionBottom = 0f
    /**
     * True while the caption owns the current touch sequence, from ACTION_DOWN until ACTION_UP or
     * ACTION_CANCEL.
     */
    private var captionActive = false
    /**
     * Set by onAnimationStarted and onAnimationFinished. While it is true, drawCaption repositions
     * the gradient on every frame.
     */
    private var captionAnimating = false

    /**
     * Holds NO_VIDEO until the first showVideo call and keeps the last video index afterwards.
     */
    private var videoIndex = NO_VIDEO

    // Transient interaction state.
    private var chromeAlpha = 1f
    /**
     * Animates chromeAlpha. At 0 the chrome is not drawn, and neither the caption nor the chrome
     * targets accept touches.
     */
    private var chromeAnimator: ValueAnimator? = null
    /**
     * Drives the snap back of translationY to 0 after a drag that did not dismiss.
     */
    private var dragAnimator: ValueAnimator? = null

    // Chrome visibility flags.
    private var showMore = true
    /**
     * Turning this on adds the badge to the right of the header, which narrows the space left for
     * the name and time.
     */
    private var anonymous = false
    /**
     * bind resets this to true on every call.
     */
    private var drawAvatar = true

    // Chrome geometry, positioned in onMeasure.
    private var avatarCenterX = 0f
    /**
     * Stays 0 until the first measure. avatarScreenRect relies on this to detect that no layout
     * has happened yet.
     */
    private var avatarCenterY = 0f

    // Header text geometry, laid out in layoutHeaderTexts.
    private var headerTextStartX = 0f
    private var headerBaselineY = 0f
    /**
     * The right limit for the name and time. Before the first measure it equals headerTextStartX,
     * so setTime skips the header layout.
     */
    private var headerNameRight = 0f
    /**
     * Bounds of the author tap area. Left, top and bottom come from the avatar, and the right edge
     * comes from layoutHeaderTexts.
     */
    private var authorHitLeft = 0f
    private var authorHitTop = 0f
    private var authorHitRight = 0f
    private var authorHitBottom = 0f
    /**
     * The chrome target captured at ACTION_DOWN. Null sends the rest of the sequence to the
     * gesture arbiter.
     */
    private var pressedTarget: ChromeTarget? = null

    /**
     * A reused buffer for getLocationOnScreen in moreIconScreenRect.
     */
    private val moreAnchorLocation = IntArray(2)

    private var callback: Callback? = null

    /**
     * The order matters here. Colours come first, then dimensions, then the arbiter, and then the
     * components whose setup reads both.
     */
    init {
        // Clears the ViewGroup default that would skip this view's own draw pass.
        setWillNotDraw(false)
        isClickable = true
        setBackgroundColor(ContextCompat.getColor(context, R.color.story_viewer_background))
        // Repaints when the avatar image or its state changes.
        avatar.setOnChangedListener { invalidate() }

        // Everything read from ta stays inside try, so the array is recycled even when a setup
        // step throws.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.StorySegmentItemView, defStyleAttr, 0)
        try {
            iconsColor = ta.getColor(R.styleable.StorySegmentItemView_storyIconsColor, 0)
            textColor = ta.getColor(R.styleable.StorySegmentItemView_android_textColor, 0)
            dimensions = readDimensions(ta)
            // The arbiter uses the dismiss distance from the attributes and reports its gestures
            // back to this view.
            gestureArbiter = StoryGestureArbiter(context, dimensions.dismissThreshold, this)
            setupProgress(ta)
            setupAvatar(ta)
            setupName(ta)
            // clickableIcon reads iconsColor and dimensions, so both must be set before this line
            // runs.
            moreIcon = clickableIcon(ta.getDrawable(R.styleable.StorySegmentItemView_moreIcon))
            closeIcon = clickableIcon(ta.getDrawable(R.styleable.StorySegmentItemView_storyDismissIcon))
            setupFooter(ta)
            setupUploadBar()
            setupAnonBadge(ta)
            setupCaption(ta)
            // reactionSize serves as both the random offset range and the emoji base size, and gap
            // serves as the shadow padding.
            reactionLayer.configure(
                offsetRangePx = dimensions.reactionSize,
                shadowPadPx = dimensions.gap.toFloat(),
                emojiBasePx = dimensions.reactionSize,
            )
            // Runs only in the layout editor preview.
            if (isInEditMode) applyEditModePreview(ta)
        } finally {
            ta.recycle()
        }
        // Measures the avatar once, after its radius and border have been configured.
        avatar.measure()
    }

    /**
     * The card's children exist only after inflation, so they are looked up here rather than in
     * init.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        mediaCard = findViewById(R.id.story_media_card)
        image = findViewById(R.id.story_image)
        // The text layer starts hidden and only showText makes it visible.
        text = findViewById<TextSegmentView>(R.id.story_text).apply { visibility = GONE }
        // Needs mediaCard, so it has to follow the lookups above.
        setupCardOutline()
    }

    /** Reads every fixed dimension and threshold in one pass over the attribute values. */
    private fun readDimensions(ta: TypedArray) = Dimensions(
        cardRadius = ta.getDimension(R.styleable.StorySegmentItemView_storyCardRadius, 0f),
        footerHeight = ta.getDimension(R.styleable.StorySegmentItemView_storyFooterHeight, 0f),
        sidePadding = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_storySidePadding, 0),
        gap = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_storyGap, 0),
        chromeTopInset = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_storyChromeTopInset, 0),
        avatarTopGap = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_storyAvatarTopGap, 0),
        avatarTextGap = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_storyAvatarTextGap, 0),
        avatarRadius = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_avatarRadius, 0),
        progressBarHeight = ta.getDimension(R.styleable.StorySegmentItemView_storyProgressBarHeight, 0f),
        textSize = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_android_textSize, 0),
        badgeTextSize = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_storyAnonBadgeTextSize, 0),
        iconSize = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_iconSize, 0),
        badgeIconSize = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_storyAnonBadgeIconSize, 0),
        pillHeight = ta.getDimension(R.styleable.StorySegmentItemView_storyFooterPillHeight, 0f),
        reactionSize = ta.getDimension(R.styleable.StorySegmentItemView_storyReactionSize, 0f),
        dismissThreshold = ta.getDimension(R.styleable.StorySegmentItemView_storyDismissThreshold, 0f),
    )

    /**
     * The gap and colours are passed straight to the progress component and are not kept on this
     * view.
     */
    private fun setupProgress(ta: TypedArray) {
        progress.configure(
            barHeight = dimensions.progressBarHeight,
            gap = ta.getDimension(R.styleable.StorySegmentItemView_storyProgressGap, 0f),
            trackColor = ta.getColor(R.styleable.StorySegmentItemView_storyProgressTrackColor, 0),
            fillColor = ta.getColor(R.styleable.StorySegmentItemView_storyProgressFillColor, 0),
        )
    }

    /**
     * The fallback drawable and tint are used by the avatar component whenever it has no loaded
     * image.
     */
    private fun setupAvatar(ta: TypedArray) {
        avatar.setRadius(dimensions.avatarRadius)
        avatar.setFallbackDrawable(ta.getDrawable(R.styleable.StorySegmentItemView_avatarSrc))
        avatar.setFallbackTint(ta.getColor(R.styleable.StorySegmentItemView_avatarSrcColor, 0))
        val borderWidth = ta.getDimension(R.styleable.StorySegmentItemView_avatarBorderStrokeWidth, 0f)
        // A border is set only for a positive stroke width. The default of 0 leaves the avatar
        // without a border.
        if (borderWidth > 0f) avatar.setBorderStyle(
            color = ta.getColor(R.styleable.StorySegmentItemView_avatarBorderColor, 0),
            strokeWidth = borderWidth,
        )
    }

    /**
     * The time text falls back to textColor when storyTimeColor is not set.
     */
    private fun setupName(ta: TypedArray) {
        nameText.apply {
            setColor(textColor)
            setTextSize(dimensions.textSize)
        }
        // These two values are kept in fields because bind sets the name's end badge again for
        // every story.
        titleBadgeSize = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_titleBadgeSize, 0)
        titleBadgePadding = ta.getDimensionPixelSize(R.styleable.StorySegmentItemView_titleBadgePadding, 0)
        timeText.apply {
            setColor(ta.getColor(R.styleable.StorySegmentItemView_storyTimeColor, textColor))
            setTextSize(dimensions.textSize)
        }
    }

    /** Creates the video view on first use and adds it right above the image in the media card. */
    private fun ensureVideo(): MediaVideoView {
        // Returns the existing view, so the card never gets a second video child.
        video?.let { return it }
        return MediaVideoView(context).apply {
            // Letterboxed: the whole frame stays visible inside the card.
            setScaleMode(MediaVideoView.ScaleMode.LETTERBOX)
            // Player events for this view's surface arrive in the MediaVideoView.PlayerListener
            // overrides below.
            setListener(this@StorySegmentItemView)
            // Starts hidden, and showVideo makes it visible.
            visibility = GONE
            video = this
            // Inserting it right after the image places the video above the poster, while children
            // that followed the image keep drawing above the video.
            mediaCard.addView(this, mediaCard.indexOfChild(image) + 1, matchParent())
        }
    }

    /**
     * The placeholder is only hidden and is kept for later denied stories.
     */
    private fun hideUnavailable() {
        unavailableView?.visibility = GONE
    }

    /**
     * Cancels any running fade and restores alpha, so a fade cut short cannot leave the view
     * partly transparent when it is next shown.
     */
    private fun hideVideoOverlay() {
        video?.apply {
            animate().cancel()
            visibility = GONE
            alpha = 1f
        }
    }

    /**
     * Hides the text and the video, then frees the pool player if it is on this surface, loads the
     * image and restarts the progress at this index.
     */
    private fun showImage(index: Int, media: StoryMedia.Image) {
        text.visibility = GONE
        hideVideoOverlay()
        detachVideo()
        showImageContent(url = media.url, thumbnailUrl = media.thumbnailUrl)
        beginSegment(index)
    }

    /**
     * Shows the image layer and loads the given URL into it, or clears it when there is none.
     * Shared by image segments and the poster of video segments.
     */
    private fun showImageContent(url: String?, thumbnailUrl: String?) {
        // Cancels any running image animation and forces the image fully opaque before loading.
        image.animate().cancel()
        image.alpha = 1f
        image.visibility = VISIBLE
        // The else belongs to the url check. A null url clears the image, while a url given
        // without a request manager neither loads nor clears. The requested size is the view width
        // by the media height.
        if (url != null) requestManager?.let { rm ->
            image.load(
                url = url,
                thumbnailUrl = thumbnailUrl,
                overrideWidth = width,
                overrideHeight = mediaHeight(height),
                requestManager = rm,
            )
        }
        else clearImage()
    }

    /**
     * Binds the payload before showing the text layer, and clears the image so an earlier image
     * does not stay behind it.
     */
    private fun showText(index: Int, media: StoryMedia.Text) {
        text.bind(media.payload)
        text.visibility = VISIBLE
        hideVideoOverlay()
        detachVideo()
        clearImage()
        beginSegment(index)
    }

    /**
     * Placeholder for a story denied to this viewer: icon, title and subtitle for the reason, and a
     * close button. The header chrome still renders above it.
     */
    private fun showUnavailable(reason: DeniedReason) {
        // Frees the player and hides every media layer, so only the placeholder and the header
        // chrome remain.
        detachVideo()
        video?.visibility = GONE
        image.visibility = GONE
        clearImage()
        text.visibility = GONE
        setCaption(null) // the caption text is cleared too, not merely hidden
        // Inflates the placeholder only the first time, and reuses it after that.
        val unavailable = unavailableView ?: inflateUnavailableOverlay()
        unavailable.visibility = VISIBLE
        unavailable.findViewById<ImageView>(R.id.story_unavailable_icon)
            .setImageResource(storyUnavailableIcon(reason))
        // Each setText call here resolves a string resource chosen for the reason.
        unavailable.findViewById<TextView>(R.id.story_unavailable_title).setText(storyUnavailableTitle(reason))
        unavailable.findViewById<TextView>(R.id.story_unavailable_subtitle).setText(storyUnavailableSubtitle(reason))
    }

    /**
     * ViewStub.inflate removes the stub from the hierarchy, so this can run only once. That is why
     * the result is cached in unavailableView.
     */
    private fun inflateUnavailableOverlay(): View {
        val inflated = findViewById<ViewStub>(R.id.story_segment_unavailable_stub)
            .inflate()
            .apply {
                // The placeholder's own close button dismisses through the callback, just like the
                // chrome close icon.
                findViewById<View>(R.id.story_unavailable_close_button).setOnClickListener { callback?.onDismiss() }
            }
        unavailableView = inflated
        return inflated
    }

    /**
     * Loads the poster into the image layer, shows the video on top at alpha 0 and attaches the
     * pool's player to it. onFirstFrameRendered fades the video in later.
     */
    private fun showVideo(index: Int, media: StoryMedia.Video) {
        val player = ensureVideo()
        // Recorded so the listener callbacks report this segment's index.
        videoIndex = index
        text.visibility = GONE
        // The video stays transparent over its poster until the first frame renders.
        player.animate().cancel()
        player.alpha = 0f
        player.visibility = VISIBLE
        showImageContent(url = media.posterUrl, thumbnailUrl = media.posterUrl)
        // Without a pool only the poster is shown.
        playerPool?.attachTo(media.url, player)
        beginSegment(index)
    }

    /** Fades the video in over its poster; called once the first frame has rendered. */
    private fun showVideoOverlay() {
        // Does nothing if no video view has been created yet.
        val player = video ?: return
        player.animate().cancel()
        player.visibility = VISIBLE
        // Fades from the current alpha to fully opaque over POSTER_FADE_MS.
        player.animate().alpha(1f).setDuration(POSTER_FADE_MS).start()
    }

    /**
     * Every footer icon gets iconsColor and a touch padding of gap on each side through
     * clickableIcon. The heart comes from likeIcon instead, so it has a checked state.
     */
    private fun setupFooter(ta: TypedArray) {
        footer.configure(
            sidePadding = dimensions.sidePadding.toFloat(),
            gap = dimensions.gap.toFloat(),
            pillHeight = dimensions.pillHeight,
            iconSize = dimensions.iconSize,
            lockSize = dimensions.badgeIconSize,
            textSize = dimensions.textSize,
            strokeWidth = ta.getDimension(R.styleable.StorySegmentItemView_storyFooterStrokeWidth, 0f),
            heart = likeIcon(ta),
            send = clickableIcon(ta.getDrawable(R.styleable.StorySegmentItemView_storyFooterShareIcon)),
            share = clickableIcon(ta.getDrawable(R.styleable.StorySegmentItemView_storyFooterShareIcon)),
            delete = clickableIcon(ta.getDrawable(R.styleable.StorySegmentItemView_storyFooterDeleteIcon)),
            lock = ta.getDrawable(R.styleable.StorySegmentItemView_storyFooterLockIcon),
        )
    }

    /**
     * Colours and labels for each upload phase are passed in once here.
     */
    private fun setupUploadBar() {
        uploadBar.configure(
            sidePadding = dimensions.sidePadding.toFloat(),
            footerHeight = dimensions.footerHeight,
            textSize = dimensions.textSize,
            pillHeight = dimensions.pillHeight,
            brandColor = ContextCompat.getColor(context, R.color.story_tray_brand_top),
            trackColor = 0x40FFFFFF,
            errorColor = ContextCompat.getColor(context, R.color.red_600),
            textColor = textColor,
            uploading = context.getString(R.string.story_uploading),
            processing = context.getString(R.string.story_processing),
            failed = context.getString(R.string.story_upload_failed),
            delete = context.getString(R.string.story_delete_confirm),
        )
        // Repaints on upload bar changes only while a callback is set.
        uploadBar.setOnChangedListener { if (callback != null) invalidate() }
    }

    /**
     * mutate gives the icon its own drawable state, so setTint does not affect other drawables
     * loaded from the same resource.
     */
    private fun setupAnonBadge(ta: TypedArray) {
        val icon = ta.getDrawable(R.styleable.StorySegmentItemView_storyAnonIcon)
            ?.mutate()?.apply { setTint(iconsColor) }
        val badgeBackground = ta.getColor(R.styleable.StorySegmentItemView_storyAnonBadgeBackgroundColor, 0)
        anonBadge.apply {
            setColor(textColor)
            setTextSize(dimensions.badgeTextSize)
            // The badge pill uses iconSize as its inner padding and gap as its corner radius.
            setBackground(
                color = badgeBackground,
                padding = dimensions.iconSize.toFloat(),
                cornerRadius = dimensions.gap.toFloat(),
            )
            setStartDrawable(
                drawable = icon,
                sizePx = dimensions.badgeIconSize,
                gapPx = dimensions.gap,
            )
            setText(ta.getString(R.styleable.StorySegmentItemView_storyAnonText))
        }
    }

    /** Description caption: body + trailing "more" text, written by `setCaption`. */
    private fun setupCaption(ta: TypedArray) {
        // The link and more colours default to opaque black, and the collapsed line count defaults
        // to DEFAULT_CAPTION_LINES, when the attributes are missing.
        captionText.configure(
            textSize = dimensions.textSize.toFloat(),
            textColor = textColor,
            linkColor = ta.getColor(R.styleable.StorySegmentItemView_descriptionLinkColor, 0xFF000000.toInt()),
            moreText = ta.getString(R.styleable.StorySegmentItemView_descriptionMoreText).orEmpty(),
            moreColor = ta.getColor(R.styleable.StorySegmentItemView_descriptionMoreColor, 0xFF000000.toInt()),
            maxCollapsedLines = ta.getInt(R.styleable.StorySegmentItemView_descriptionMaxLine, DEFAULT_CAPTION_LINES),
            typeFace = Typeface.DEFAULT,
        )
        // The caption is anchored at its bottom edge through setPosition in positionComponents, so
        // it grows upward when it expands.
        captionText.setExpandDirection(ExpandableText.ExpandDirection.UP)
        // Uses the system touch slop, so the caption can tell a tap from a drag.
        captionText.setTouchSlop(ViewConfiguration.get(context).scaledTouchSlop)
    }

    /** Rounds the media card's corners to the card radius. */
    private fun setupCardOutline() {
        // The outline is built from the card's current size on each request, so the rounded
        // corners follow resizes.
        mediaCard.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, dimensions.cardRadius)
            }
        }
        // Clips the card's children, such as the image and video, to the rounded outline.
        mediaCard.clipToOutline = true
    }

    /**
     * Every icon built here shares iconsColor, iconSize and a touch padding of gap on all four
     * sides.
     */
    private fun clickableIcon(drawable: Drawable?) = ViewClickableIcon(
        drawable = drawable,
        color = iconsColor,
        iconSize = dimensions.iconSize,
        touchPadding = Rect(dimensions.gap, dimensions.gap, dimensions.gap, dimensions.gap),
    )

    /**
     * The checked colour falls back to iconsColor. onChanged repaints this view for the toggle
     * animation.
     */
    private fun likeIcon(ta: TypedArray) = ViewClickableIcon(
        drawable = ta.getDrawable(R.styleable.StorySegmentItemView_storyFooterLikeIcon),
        checkedDrawable = ta.getDrawable(R.styleable.StorySegmentItemView_storyFooterLikeCheckedIcon),
        color = iconsColor,
        colorChecked = ta.getColor(R.styleable.StorySegmentItemView_storyFooterLikeColorChecked, iconsColor),
        iconSize = dimensions.iconSize,
        touchPadding = Rect(dimensions.gap, dimensions.gap, dimensions.gap, dimensions.gap),
        animateOnToggle = true,
        onChanged = { invalidate() },
    )

    /**
     * Layout params that make the lazily added video fill the card.
     */
    private fun matchParent() =
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

    /**
     * One manager serves both the image layer and the avatar.
     */
    fun setRequestManager(requestManager: RequestManager) {
        this.requestManager = requestManager
        avatar.setRequestManager(requestManager)
    }

    fun setPlayerPool(pool: VideoPlayerPool) {
        playerPool = pool
    }

    /**
     * Passing null drops all events. It also stops upload bar changes from repainting, because of
     * the check in setupUploadBar.
     */
    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /** Binds the story's author header, progress track and footer. */
    fun bind(story: UserStory) {
        // A denied story keeps only the header and close control above the placeholder.
        unavailableReason = story.unavailableReason
        // These fields outlive bind. dispatchTarget and setViewCount read them later.
        authorId = story.author.id
        authorIsSelf = story.capabilities.isAuthor
        // Undoes any earlier setAvatarVisible(false).
        drawAvatar = true
        avatar.loadImage(story.author.avatarUrl)
        nameText.setText(story.author.name)
        nameText.setEndDrawable(badgeFor(story.author), titleBadgeSize, titleBadgePadding)
        val reason = story.unavailableReason
        // A denied story gets a single full track and no time, and its placeholder replaces the
        // media.
        if (reason != null) {
            // A single full progress track and no time for a denied story.
            progress.setSegments(1)
            progress.setActive(0, 1f)
            // An empty time lets layoutHeaderTexts give the whole header width to the name.
            timeText.setText("")
            showUnavailable(reason)
        } else {
            // One progress track per segment. applyChrome fills the footer and any placeholder
            // from an earlier denied story is hidden.
            progress.setSegments(story.segments.size)
            applyChrome(story)
            hideUnavailable()
        }
        // The new name may change the header layout.
        requestLayout()
        // Repaints the header, progress and footer with the new story's values.
        invalidate()
    }

    /** Maps the author's verified/business/premium flags to the shared badge type. */
    private fun badgeFor(author: StoryAuthor): Drawable? {
        // The checks run in this order, so an author with several flags gets the first match, with
        // verified ahead of business and business ahead of premium.
        val type = when {
            author.verified -> 3
            author.business -> 2
            author.premium -> 1
            else -> 0
        }
        // getUserBadge is an extension from ContextUtils, brought into scope with with.
        return with(ContextUtils) { context.getUserBadge(type) }
    }

    /**
     * Footer content: the views count for the author, a locked notice when replies are off,
     * otherwise the reply prompt.
     */
    private fun applyChrome(story: UserStory) {
        // The author check comes first, so the author sees the views label even when replies are
        // off. The label starts at the count-free wording until setViewCount supplies a number.
        val capabilities = story.capabilities
        when {
            capabilities.isAuthor -> footer.setAuthor(viewsLabel(0L))
            !story.settings.allowReplies -> footer.setLocked(
                context.getString(restrictionTextRes(capabilities.replyRestriction))
            )
            else -> footer.setReply(context.getString(R.string.story_reply_to, story.author.name))
        }
    }

    /** Updates the views count shown in the footer of the viewer's own story. */
    fun setViewCount(count: Long) {
        // Ignored for other people's stories and for denied stories.
        if (!authorIsSelf || unavailableReason != null) return
        footer.setAuthor(viewsLabel(count))
        invalidate()
    }

    /**
     * For example, a count of 3 picks the plural form for 3 and formats 3 into it. A count of 0 or
     * below gives the plain views label.
     */
    private fun viewsLabel(count: Long): CharSequence =
        if (count > 0) resources.getQuantityString(R.plurals.story_footer_views_count, count.toInt(), count)
        else context.getString(R.string.story_footer_views)

    /** Shows or hides the more (...) icon. */
    fun setMoreVisible(visible: Boolean) {
        // Returns early when nothing changes, so repeated calls cost no repaint.
        if (showMore == visible) return
        showMore = visible
        invalidate()
    }

    /** Shows or hides the anonymous-viewing badge in the header. */
    fun setAnonymousViewing(on: Boolean) {
        if (anonymous == on) return
        anonymous = on
        // A layout pass is needed because positionComponents reserves header space for the badge.
        requestLayout()
        invalidate()
    }

    /** Screen rect of the drawn avatar; false until first layout. */
    fun avatarScreenRect(out: Rect): Boolean {
        // avatarCenterY becomes positive only after positionComponents has run.
        if (avatarCenterY <= 0f) return false
        val location = IntArray(2).also { getLocationOnScreen(it) }
        val radius = dimensions.avatarRadius
        // Offsets the local centre by the view's position on screen. For example, a view at screen
        // y 100 with the centre at (36, 54) and radius 20 gives the rect (16, 134, 56, 174).
        val centerX = location[0] + avatarCenterX
        val centerY = location[1] + avatarCenterY
        out.set(
            (centerX - radius).toInt(), (centerY - radius).toInt(),
            (centerX + radius).toInt(), (centerY + radius).toInt(),
        )
        return true
    }

    /** Shows or hides the avatar without changing the layout. */
    fun setAvatarVisible(visible: Boolean) {
        // Only the draw is skipped. Header positions and the author hit rect stay the same.
        if (drawAvatar == visible) return
        drawAvatar = visible
        invalidate()
    }

    @StringRes
    private fun restrictionTextRes(restriction: ReplyRestriction?): Int = when (restriction) {
        // RESTRICTED uses the same string as a missing restriction.
        null -> R.string.story_reply_restricted // no restriction given: default wording
        ReplyRestriction.BLOCKED -> R.string.story_reply_blocked
        ReplyRestriction.NO_MUTUAL -> R.string.story_reply_no_mutual
        ReplyRestriction.RESTRICTED -> R.string.story_reply_restricted
    }

    /** Shows a loaded segment's media, caption and time, and restarts its progress. */
    fun showSegment(index: Int, content: SegmentContent.Ready, createdAt: Long) {
        // The caption and time are set first. Each media branch then ends in beginSegment, which
        // resets the progress of this index to 0.
        setCaption(content.caption)
        setTime(createdAt)
        when (val media = content.media) {
            is StoryMedia.Image -> showImage(index, media)
            is StoryMedia.Video -> showVideo(index, media)
            is StoryMedia.Text -> showText(index, media)
        }
    }

    /**
     * showUnavailable passes null here to empty the caption.
     */
    private fun setCaption(caption: String?) {
        captionText.setText(caption)
        // Before the first measure the width is 0; positionComponents breaks the text then.
        if (captionWidth > 0) captionText.breakText(captionWidth)
        // The gradient is placed only once the view has a width.
        if (width > 0) positionCaptionGradient(width)
        invalidate()
    }

    /** Shows the relative creation time; empty when unknown. */
    private fun setTime(createdAt: Long) {
        // A createdAt of 0 or below shows no time.
        timeText.setText(if (createdAt <= 0L) "" else DateUtils.getBriefRelativeTimeSpanString(
            context, Locale.getDefault(), createdAt,
        ))
        // The header is laid out again only once a measure has given it a span, because the new
        // time width changes the name budget.
        if (headerNameRight > headerTextStartX) layoutHeaderTexts()
        invalidate()
    }

    fun setProgress(index: Int, fraction: Float) {
        // Repaints only when the progress component reports a change.
        if (progress.setActive(index, fraction)) invalidate()
    }

    /**
     * Public entry point used to free the pool's player from this view without changing what is
     * shown.
     */
    fun detachPlayer() {
        detachVideo()
    }

    // ---- Touch: chrome targets vs content gestures -----------------------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_DOWN chooses one owner for the whole sequence: the caption, a chrome target, or
        // the gesture arbiter.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // The caption takes the sequence only when it can expand or collapse.
            captionActive = chromeAlpha > 0f && captionInteractive() && captionText.isPressed(event)
            if (captionActive) {
                captionText.onTouchDown(event.x, event.y)
                // Stops ancestors from intercepting the rest of the sequence while the caption
                // needs exclusive touch.
                if (captionText.wantsExclusiveTouch()) parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            // Chrome targets come first; while the chrome is faded out the content zones take over.
            pressedTarget = if (chromeAlpha > 0f) chromeHitTest(event) else null
        }
        // The caption keeps every event until ACTION_UP or ACTION_CANCEL, and all of them are
        // consumed.
        if (captionActive) {
            when (event.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    captionText.onTouchUp(event.x, event.y)
                    captionActive = false
                }
                MotionEvent.ACTION_MOVE -> captionText.onTouchMove(event.x, event.y)
                MotionEvent.ACTION_CANCEL -> captionActive = false
            }
            return true
        }
        // With no target, every event of the sequence, including ACTION_DOWN, goes to the arbiter.
        val target = pressedTarget ?: return gestureArbiter.onTouchEvent(this, event)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                // Dispatch only if the finger is still on the target: slide-off cancels, like a button.
                if (chromeHitTest(event) == target) dispatchTarget(target)
                pressedTarget = null
            }
            // Cancel clears the target without dispatching anything. Moves are consumed with no
            // action.
            MotionEvent.ACTION_CANCEL -> pressedTarget = null
        }
        return true
    }

    /** An expandable caption owns touches only on its surface; a short one stays passive. */
    private fun captionInteractive(): Boolean =
        captionText.isNotEmpty && (captionText.isExpandable || captionText.isExpanded)

    /**
     * The order decides priority. Close always works, even for a denied story. More and the badge
     * need a story that is not denied, and the author area always works. A denied story then stops
     * here with null. While the upload bar is active, a touch outside its delete control gives
     * null and does not reach the footer.
     */
    private fun chromeHitTest(event: MotionEvent): ChromeTarget? = when {
        closeIcon.isPressed(event) -> ChromeTarget.Close
        showMore && unavailableReason == null && moreIcon.isPressed(event) -> ChromeTarget.More
        anonymous && unavailableReason == null && anonBadge.isPressed(event) -> ChromeTarget.AnonBadge
        isAuthorPressed(event) -> ChromeTarget.Author
        unavailableReason != null -> null
        uploadBar.isActive -> if (uploadBar.hitDelete(event)) ChromeTarget.UploadDelete else null
        else -> footer.hitTest(event)?.let { ChromeTarget.Footer(it) }
    }

    /**
     * Both ranges are inclusive. The right edge comes from layoutHeaderTexts and covers the name
     * and time.
     */
    private fun isAuthorPressed(event: MotionEvent): Boolean =
        event.x in authorHitLeft..authorHitRight && event.y in authorHitTop..authorHitBottom

    /**
     * The when is used as an expression over the sealed type, so adding a ChromeTarget without a
     * branch here fails to compile.
     */
    private fun dispatchTarget(target: ChromeTarget) = when (target) {
        ChromeTarget.Close -> callback?.onDismiss()
        ChromeTarget.More -> callback?.onOverlay(OverlayState.CONTEXT_MENU)
        ChromeTarget.Author -> callback?.onAuthorClick(authorId, authorIsSelf)
        ChromeTarget.AnonBadge -> callback?.onAnonymousBadgeTap()
        ChromeTarget.UploadDelete -> callback?.onUploadDelete()
        is ChromeTarget.Footer -> dispatchFooterAction(target.action)
    }

    /** Screen bounds of the more (...) icon. */
    fun moreIconScreenRect(out: Rect) {
        // copyBounds gives coordinates local to this view, and the offset converts them to screen
        // coordinates.
        moreIcon.copyBounds(out)
        getLocationOnScreen(moreAnchorLocation)
        out.offset(moreAnchorLocation[0], moreAnchorLocation[1])
    }

    private fun dispatchFooterAction(action: StoryFooterComponent.Action) {
        when (action) {
            StoryFooterComponent.Action.REACT -> {
                // The like is toggled locally first. The heart reaction plays only when turning
                // the like on, and the host then gets the new state.
                val liked = footer.toggleLike()
                if (liked) playReaction("❤️")
                callback?.onLikeToggle(liked)
            }
            StoryFooterComponent.Action.REPLY -> callback?.onOverlay(OverlayState.KEYBOARD)
            StoryFooterComponent.Action.SHARE -> callback?.onOverlay(OverlayState.SHARE)
            // Send opens the same overlay as share.
            StoryFooterComponent.Action.SEND -> callback?.onOverlay(OverlayState.SHARE)
            StoryFooterComponent.Action.VIEWS -> callback?.onOverlay(OverlayState.VIEWERS)
            StoryFooterComponent.Action.DELETE -> callback?.onDelete()
        }
    }

    // ---- Footer state ------------------------------------------------------

    fun setLiked(liked: Boolean, animate: Boolean) = footer.setLiked(liked, animate)

    fun setUploadPhase(phase: StoryUploadPhase?) {
        // The repaint lets dispatchDraw switch between the upload bar and the footer, according to
        // uploadBar.isActive.
        uploadBar.setPhase(phase)
        invalidate()
    }

    // ---- Reactions ---------------------------------------------------------

    fun playReaction(emoji: String) {
        // Reactions start centred just above the bottom of the media and rise a fraction of its height.
        reactionLayer.fire(
            emoji = emoji,
            centerX = width / 2f,
            baseY = mediaHeight(height) - dimensions.gap * 2f,
            travel = mediaHeight(height) * REACTION_TRAVEL_FRACTION,
        )
        // For example, with a height of 1000, a footer of 120 and a gap of 8, the emoji starts at
        // y 864 and rises 484 pixels. The host is then told through onReact.
        callback?.onReact()
    }

    // ---- Gesture arbitration ---------------------------------------------

    override fun onTapForward() {
        // A denied story ignores content taps. Only the close control and the author area respond.
        if (unavailableReason != null) return
        callback?.onTapNext()
    }

    override fun onTapBackward() {
        if (unavailableReason != null) return
        callback?.onTapPrevious()
    }

    /**
     * Fades the chrome out while holding and back in on release. Both directions are ignored for a
     * denied story.
     */
    override fun onHoldChanged(holding: Boolean) {
        if (unavailableReason != null) return
        animateChrome(if (holding) 0f else 1f)
        callback?.onHold(holding)
    }

    /**
     * Cancels any snap back still running, so the new drag continues from the current offset. The
     * hold pauses the host.
     */
    override fun onVerticalDragStart() {
        dragAnimator?.cancel()
        callback?.onHold(true)
    }

    /**
     * Moves the whole view, so the card and the chrome slide together.
     */
    override fun onVerticalDrag(translationY: Float) = applyDragOffset(translationY)

    /**
     * On dismiss the offset is left as it is and the host takes over. Otherwise playback resumes
     * and the view animates back to 0.
     */
    override fun onVerticalDragRelease(dismiss: Boolean) {
        if (dismiss) {
            callback?.onDismiss()
        } else {
            callback?.onHold(false)
            snapBackFromDrag()
        }
    }

    /**
     * The threshold is raised to at least 1 so a missing attribute cannot divide by zero. With a
     * threshold of 300, an offset of 150 gives 0.5, an upward offset of -50 gives 0, and 600 gives
     * 1.
     */
    private fun applyDragOffset(offset: Float) {
        translationY = offset
        callback?.onDismissDrag((offset / dimensions.dismissThreshold.coerceAtLeast(1f)).coerceIn(0f, 1f))
    }

    private fun snapBackFromDrag() {
        dragAnimator?.cancel()
        // Every frame goes back through applyDragOffset, so the host's dismiss fraction falls
        // along with the offset.
        dragAnimator = ValueAnimator.ofFloat(translationY, 0f).apply {
            duration = SNAP_BACK_MS
            interpolator = DECELERATE
            addUpdateListener { applyDragOffset(it.animatedValue as Float) }
            start()
        }
    }

    // ---- MediaVideoView.PlayerListener -------------------------------------

    override fun onVideoPrepared(isVideoStarted: Boolean) {
        // The video fades in only once its first frame has rendered, not here.
        callback?.onSegmentBuffering(videoIndex, false)
    }

    /**
     * Ends the buffering state and only then fades the video in over its poster.
     */
    override fun onFirstFrameRendered() {
        callback?.onSegmentBuffering(videoIndex, false)
        showVideoOverlay()
    }

    override fun onDetachedFromWindow(duration: Long, currentPosition: Long) {}

    /**
     * Playback states are not used here. Buffering, end and error arrive through their own
     * callbacks.
     */
    override fun onState(state: MediaVideoView.State) {}

    override fun buffering(percent: Int) {
        // The percentage is ignored, and every report marks the segment as buffering.
        callback?.onSegmentBuffering(videoIndex, true)
    }

    override fun onVideoEnd() {
        callback?.onSegmentVideoEnded(videoIndex)
    }

    override fun onError(error: PlaybackException) {
        callback?.onSegmentError(videoIndex)
    }

    // ---- Layout and draw ---------------------------------------------------

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the spec sizes whatever the mode, and positions all chrome here, so the geometry
        // is ready before layout and draw.
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(parentWidth, parentHeight)
        positionComponents(parentWidth, parentHeight)
        // The card height is the view height minus the footer, truncated and kept at least 0. For
        // example, 1000 minus 120.5 gives 879. A denied story uses the full height.
        mediaCard.measure(
            MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(mediaHeight(parentHeight), MeasureSpec.EXACTLY),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The card sits at the top left. The strip below it shows the background with the painted
        // footer.
        mediaCard.layout(0, 0, r - l, mediaHeight(b - t))
    }

    /**
     * Children, meaning the media card, draw first. The chrome and then the reactions are painted
     * over them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (chromeAlpha > 0f) {
            // One offscreen layer composites all chrome, so overlapping controls fade as a unit
            // instead of revealing each other; full-alpha frames pay nothing.
            val drawing = chromeAlpha < 1f
            // For example, a chromeAlpha of 0.5 gives a layer alpha of 127, since the conversion
            // truncates.
            val save = if (drawing) canvas.saveLayerAlpha(
                0f, 0f, width.toFloat(), height.toFloat(), (chromeAlpha * 255).toInt(),
            ) else -1
            topGradient.draw(canvas)
            progress.draw(canvas)
            if (drawAvatar) avatar.drawCentered(canvas, avatarCenterX, avatarCenterY)
            nameText.draw(canvas)
            timeText.draw(canvas)
            if (anonymous && unavailableReason == null) anonBadge.draw(canvas)
            if (showMore && unavailableReason == null) moreIcon.draw(canvas)
            closeIcon.draw(canvas)
            // A denied story draws neither the caption nor the footer.
            if (unavailableReason == null) {
                drawCaption(canvas)
                if (uploadBar.isActive) uploadBar.draw(canvas) else footer.draw(canvas)
            }
            // Restores only when a layer was actually saved.
            if (save != -1) canvas.restoreToCount(save)
        }
        // Reactions are painted above the chrome.
        reactionLayer.draw(canvas)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops any hardware layer along with the animators and media held by this view.
        setLayerType(LAYER_TYPE_NONE, null)
        chromeAnimator?.cancel()
        dragAnimator?.cancel()
        captionText.cancelAnimation()
        image.animate().cancel()
        video?.animate()?.cancel()
        reactionLayer.clear()
        detachVideo()
        // Resets the video view only after the pool's player has been detached from it.
        video?.reset()
        clearImage()
        avatar.recycle()
    }

    /** Height of the media card: content ends where the footer begins; a denied story uses all of it. */
    private fun mediaHeight(parentHeight: Int) =
        if (unavailableReason == null) (parentHeight - dimensions.footerHeight).toInt().coerceAtLeast(0)
        else parentHeight

    /** Size of the media area above the footer. */
    fun mediaContentSize(): Pair<Int, Int> = width to mediaHeight(height)

    /**
     * Draws nothing, not even the scrim, when there is no caption.
     */
    private fun drawCaption(canvas: Canvas) {
        if (!captionText.isNotEmpty) return
        // While the caption animates its height changes, so the gradient follows it each frame.
        if (captionAnimating) positionCaptionGradient(width)
        // The scrim is drawn before the text, so the text sits on top of it.
        captionGradient.draw(canvas)
        captionText.draw(canvas)
    }

    /**
     * Worked example: width 400, sidePadding 16, chromeTopInset 24, progressBarHeight 2.5,
     * avatarTopGap 8, avatarRadius 20, iconSize 24, gap 8 and avatarTextGap 8.
     */
    private fun positionComponents(parentWidth: Int, parentHeight: Int) {
        progress.setPosition(x = dimensions.sidePadding.toFloat(), y = dimensions.chromeTopInset.toFloat())
        // The progress spans the width between the side paddings, 368 in the example.
        progress.setWidth((parentWidth - dimensions.sidePadding * 2).toFloat())

        avatarCenterX = dimensions.sidePadding + dimensions.avatarRadius.toFloat()
        // The bar height is truncated, so the example gives a centre x of 36 and a centre y of 24
        // + 2 + 8 + 20 = 54.
        avatarCenterY = dimensions.chromeTopInset + dimensions.progressBarHeight.toInt() +
            dimensions.avatarTopGap + dimensions.avatarRadius.toFloat()
        val closeLeft = parentWidth - dimensions.sidePadding - dimensions.iconSize
        // In the example, close starts at 360 and more at 328. Both are vertically centred on the
        // avatar, with the row top at 42.
        val moreLeft = closeLeft - dimensions.gap - dimensions.iconSize
        val rowTop = avatarCenterY - dimensions.iconSize / 2f
        closeIcon.setPosition(closeLeft.toFloat(), rowTop)
        moreIcon.setPosition(moreLeft.toFloat(), rowTop)

        // Name and time left-align right after the avatar, filling up to a gap before the icons
        // (or the anonymous badge): full name and time whenever they fit, ellipsized name otherwise.
        val headerStart = avatarCenterX + dimensions.avatarRadius + dimensions.avatarTextGap
        // In the example the header runs from 64 to 320, or ends earlier when the anonymous badge
        // takes space.
        val headerEnd = moreLeft - dimensions.gap.toFloat()
        headerTextStartX = headerStart
        headerNameRight = if (anonymous) layoutAnonBadge(headerEnd) else headerEnd
        // Ascent is negative, so this baseline centres the name on the avatar's centre line.
        headerBaselineY = avatarCenterY - (nameText.getAscent() + nameText.getDescent()) / 2f
        layoutHeaderTexts()
        // The author area starts at the avatar's left edge. layoutHeaderTexts extends it to the
        // right.
        authorHitLeft = avatarCenterX - dimensions.avatarRadius
        authorHitTop = avatarCenterY - dimensions.avatarRadius
        authorHitBottom = avatarCenterY + dimensions.avatarRadius

        // The top scrim runs from y 0 to the bottom of the avatar.
        topGradient.update(parentWidth, 0f, avatarCenterY + dimensions.avatarRadius)
        // The footer and upload bar share the same strip, starting at the view height minus
        // footerHeight.
        footer.layout(parentWidth, parentHeight - dimensions.footerHeight)
        uploadBar.layout(parentWidth, parentHeight - dimensions.footerHeight)
        // Taps count between a gap below the avatar and the bottom of the media, which is 82 to
        // 880 in the example with a height of 1000 and a footer of 120.
        gestureArbiter.setTapZone(
            top = (avatarCenterY + dimensions.avatarRadius) + dimensions.gap,
            bottom = mediaHeight(parentHeight).toFloat(),
        )
        captionWidth = (parentWidth - dimensions.sidePadding * 2).coerceAtLeast(0)
        // The caption sits just above the footer, inset by the side padding on both edges.
        captionBottom = mediaHeight(parentHeight) - dimensions.gap.toFloat()
        captionText.setPosition(dimensions.sidePadding.toFloat(), captionBottom)
        // An expanded caption may cover at most half of the media height.
        captionText.setMaxVisibleHeight(mediaHeight(parentHeight) / 2)
        // Breaks the caption text into lines again for the new width.
        captionText.breakText(captionWidth)
        positionCaptionGradient(parentWidth)
    }

    private fun positionCaptionGradient(viewWidth: Int) {
        // For example, a captionBottom of 872, a text height of 100 and a gap of 8 give a scrim
        // from 764 to 880. The top is clamped at 0 for tall text.
        val top = (captionBottom - captionText.getHeight() - dimensions.gap).coerceAtLeast(0f)
        captionGradient.update(viewWidth, top, captionBottom + dimensions.gap)
    }

    /**
     * Fits name and time into the header, ellipsizing the name when they do not fit. The author
     * hit rect grows from the avatar to cover both.
     */
    private fun layoutHeaderTexts() {
        // Starts at the avatar's right edge, which is where it stays when the header has no room,
        // for example before the first measure.
        authorHitRight = avatarCenterX + dimensions.avatarRadius
        if (headerNameRight <= headerTextStartX) return
        val timeSpace = if (timeText.isNotEmpty()) {
            // The time gets the whole header width and no ellipsis, and its width plus a gap is
            // reserved before the name.
            timeText.breakText((headerNameRight - headerTextStartX).toInt(), "")
            timeText.getTotalWidth() + dimensions.gap
        } else 0f
        // In the example the header spans 256. A time 40 wide plus a gap of 8 leaves the name a
        // budget of 208.
        val nameBudget = (headerNameRight - headerTextStartX - timeSpace).toInt().coerceAtLeast(0)
        // A name longer than its budget ends with an ellipsis.
        nameText.breakText(nameBudget, "\u2026")
        nameText.setPosition(headerTextStartX, headerBaselineY)
        authorHitRight = headerTextStartX + nameText.getTotalWidth()
        if (timeText.isNotEmpty()) {
            // The time follows the name on the same baseline, one gap after the name's actual
            // width.
            timeText.setPosition(headerTextStartX + nameText.getTotalWidth() + dimensions.gap, headerBaselineY)
            authorHitRight += dimensions.gap + timeText.getTotalWidth()
        }
    }

    /**
     * For example, a right edge of 320, a badge width of 80 and a gap of 8 place the badge at 232
     * and return 216 as the new right limit for the name and time.
     */
    private fun layoutAnonBadge(rightEdge: Float): Float {
        anonBadge.breakText(rightEdge.toInt(), "")
        val left = rightEdge - anonBadge.getTotalWidth() - dimensions.gap
        anonBadge.setPosition(left, avatarCenterY - (anonBadge.getAscent() + anonBadge.getDescent()) / 2f)
        return left - dimensions.gap - dimensions.gap
    }

    private fun beginSegment(index: Int) {
        // Every segment starts at zero progress.
        progress.setActive(index, 0f)
        invalidate()
    }

    private fun clearImage() {
        // Glide's clear cancels any pending load into the image layer and releases what it holds.
        requestManager?.clear(image)
    }

    private fun animateChrome(target: Float) {
        // Restarts from the current alpha. For example, releasing at 0.4 animates from 0.4 to 1
        // over the full CHROME_FADE_MS.
        if (chromeAlpha == target) return
        chromeAnimator?.cancel()
        chromeAnimator = ValueAnimator.ofFloat(chromeAlpha, target).apply {
            duration = CHROME_FADE_MS
            addUpdateListener {
                chromeAlpha = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /** Detaches the shared player only if it is attached to this view's video surface. */
    private fun detachVideo() {
        val player = video ?: return
        // Detaches only when the pool's player is on this view's surface, so a player serving
        // another view stays where it is.
        playerPool?.takeIf { it.isViewAttached(player) }?.detach()
    }

    /** Edit mode only: shows sample content from the XML attributes in the layout preview. */
    private fun applyEditModePreview(ta: TypedArray) {
        // Fills the header, progress, footer, caption and time with sample values from the XML
        // attributes.
        val title = ta.getString(R.styleable.StorySegmentItemView_title).orEmpty()
        nameText.setText(title)
        ta.getDrawable(R.styleable.StorySegmentItemView_titleBadge)
            ?.let { nameText.setEndDrawable(it, titleBadgeSize, titleBadgePadding) }
        progress.setSegments(3)
        progress.setActive(0, 0.4f)
        footer.setReply(context.getString(R.string.story_reply_to, title))
        ta.getString(R.styleable.StorySegmentItemView_description)?.let { setCaption(it) }
        timeText.setText("24H")
        // Turns the anonymous badge on in the preview.
        anonymous = true
    }

    // ---- ExpandableTextLinkCallback --------------------------------------

    override fun onExpandChanged(expanded: Boolean) {
        // Forwards the new state and repaints, since the caption's height has changed.
        callback?.onCaptionExpanded(expanded)
        invalidate()
    }

    override fun onLinkClicked(url: String) {
        callback?.onCaptionLinkClicked(url)
    }

    /**
     * Caption repaint requests become a repaint of this whole view.
     */
    override fun onInvalidateNeeded() = invalidate()

    override fun onRequestLayout() {
        // Only a repaint is needed.
        invalidate()
    }

    // The caption gradient tracks the block each frame only while it animates.
    override fun onAnimationStarted() { captionAnimating = true }

    override fun onAnimationFinished() {
        // Places the gradient for the caption's final height once the animation ends.
        captionAnimating = false
        if (width > 0) positionCaptionGradient(width)
        invalidate()
    }

    private companion object {
        /**
         * Sentinel index reported before any video segment has been shown.
         */
        const val NO_VIDEO = -1
        const val NO_LAYER = -1
        /**
         * Collapsed caption lines used when descriptionMaxLine is not set.
         */
        const val DEFAULT_CAPTION_LINES = 2
        const val ELLIPSIS = "\u2026"

        /** Caption scrim, strongest at the bottom and transparent at the top. */
        val CAPTION_SCRIM = intArrayOf(0xB3000000.toInt(), 0x80000000.toInt(), 0x33000000, 0x00000000)
        /**
         * Duration of the chrome fade in animateChrome.
         */
        const val CHROME_FADE_MS = 200L

        /** Fade-in of the video over its poster. */
        const val POSTER_FADE_MS = 150L
        /**
         * Duration of the snap back after a drag that did not dismiss.
         */
        const val SNAP_BACK_MS = 200L

        /** Reactions rise this fraction of the media height. */
        const val REACTION_TRAVEL_FRACTION = 0.55f
        /**
         * A single interpolator instance shared by every snap-back animator.
         */
        val DECELERATE = DecelerateInterpolator()
    }
}
