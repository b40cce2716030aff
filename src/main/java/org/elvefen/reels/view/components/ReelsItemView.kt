/*
 * Renders one full-screen feed item: a horizontal media carousel held as the single child
 * RecyclerView, with avatar, title, follow button, description, AI badge, target button, pager
 * indicators and a right-hand action column all painted directly on the canvas over it. Setters
 * store text or state and call markDirty(); the overridden invalidate() turns a pending dirty flag
 * into one requestLayout(), and onMeasure() then measures the painted parts, positions them from
 * the bottom up and measures the child. dispatchDraw() paints the carousel first and the overlays
 * on top of it. A touch that lands on an overlay at ACTION_DOWN is taken from the carousel, and a
 * tap that stays within the touch slop goes through tap() to the OnReelsViewCallback.
 * setPlayerPool() must be called before setRequestManager(), which builds the MediaAdapter, and
 * setReels() then binds a ContentItem.
 */
package org.elvefen.reels.view.components

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.bumptech.glide.RequestManager
import kotlin.math.abs
import org.elvefen.content_base.ads.AdTargetType
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.Media
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.getThumbnailUrl
import org.elvefen.media.adapter.MediaAdapter
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.media.view.carousel.MediaPagerIndicator
import org.elvefen.media.view.carousel.MediaPagerOverlayIndicator
import org.elvefen.media.view.carousel.OnCarouselListener
import org.elvefen.media.view.components.AvatarDrawComponent
import org.elvefen.media.view.components.DrawableButton
import org.elvefen.media.view.components.ExpandableText
import org.elvefen.media.view.components.ExpandableTextLinkCallback
import org.elvefen.media.view.components.GradientOverlay
import org.elvefen.media.view.components.LineText
import org.elvefen.media.view.components.TargetButton
import org.elvefen.media.view.components.ViewClickableIcon
import org.elvefen.reels.view.holders.ReelsMediaViewHolderFactory
import org.elvefen.reels.view.interfaces.OnReelsViewCallback
import org.elvefen.stories_v2.ring.StoryRingPainter
import org.thoughtcrime.securesms.R

/**
 * Passes itself to the MediaAdapter as the OnCarouselListener for carousel gestures and playback
 * events, and to the ExpandableText as the callback for links, expansion and animation events.
 */
class ReelsItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : ViewGroup(context, attrs, defStyleAttr, defStyleRes), OnCarouselListener, ExpandableTextLinkCallback {

    /**
     * Pixel sizes are read once in readDimensions() from the ReelsItemView styleable. Each
     * defaults to 0 when its attribute is absent, except superLikeIconSize, which falls back to
     * iconSize.
     */
    private var iconSize = 0
    private var superLikeIconSize = 0
    private var titleBadgeSize = 0
    private var titleBadgePadding = 0
    /**
     * These four are plain fields filled from the custom styleable, separate from any padding set
     * on the View through setPadding().
     */
    private var paddingStart = 0
    private var paddingEnd = 0
    private var paddingTop = 0
    private var paddingBottom = 0
    private var innerHorizontalPadding = 0
    private var innerVerticalPadding = 0
    private var avatarRadius = 0
    private var textSize = 0
    private var iconsTextPadding = 0
    private var titleBottomPadding = 0
    private var targetButtonPadding = 0

    /**
     * This button and the text, icon and indicator objects below are positioned and painted by
     * this view in dispatchDraw() rather than added as child views.
     */
    private val followButton = DrawableButton()

    private val likeCountTxt = LineText()
    private val commentCountTxt = LineText()
    private val shareCountTxt = LineText()
    private val superLikeCountTxt = LineText()
    private val collectionCountTxt = LineText()
    private val titleText = LineText()

    private val aiGeneratedText = LineText()
    private val targetButton = TargetButton()
    /**
     * Compared by identity in setTitleBadge(), so passing the same Drawable instance again skips
     * the relayout.
     */
    private var lastBadgeDrawable: Drawable? = null

    /**
     * Created in setupIcons() during init. They stay nullable, so every use goes through ?. and
     * the hit tests compare with == true.
     */
    private var likeIcon: ViewClickableIcon? = null
    private var commentIcon: ViewClickableIcon? = null
    private var shareIcon: ViewClickableIcon? = null
    private var superLikeIcon: ViewClickableIcon? = null
    private var bookmarkIcon: ViewClickableIcon? = null
    private var moreIcon: ViewClickableIcon? = null

    private val descriptionText = ExpandableText(this)
    private val avatarComponent = AvatarDrawComponent()
    private val pagerIndicator = MediaPagerIndicator()

    private val overlayIndicator = MediaPagerOverlayIndicator()

    /**
     * Four colours with stops 0, 0.3, 0.7 and 1 from the bottom up. Its vertical extent is
     * recomputed on every layout in positionBottomTexts().
     */
    private val bottomGradient = GradientOverlay(
        GradientOverlay.Direction.BOTTOM_TO_TOP,
        intArrayOf(-0x4d000000, -0x80000000, 0x33000000, 0x00000000),
        floatArrayOf(0.0f, 0.3f, 0.7f, 1.0f)
    )

    private val storyRing = StoryRingPainter()

    /**
     * When true, the avatar is drawn without its border, a story ring is drawn around it, and an
     * avatar tap opens the story instead of the profile.
     */
    private var hasStory = false

    private var storySeen = false

    private var storyLoading = false

    /**
     * Last path given to setAvatarImage(); it is forwarded with onStoryAvatarTap() so the host can
     * show the same image.
     */
    private var storyAvatarUrl: String? = null

    /**
     * Both values are 2dp converted to pixels, so with density 3 each is 6px.
     */
    private val storyRingStrokePx = context.resources.displayMetrics.density * 2f
    private val storyRingGapPx = context.resources.displayMetrics.density * 2f

    /**
     * Written by positionBottomTexts() and read by drawing, avatar hit testing and
     * openStoryFromAvatar(). They hold real values only after the first measure pass.
     */
    private var avatarCenterX = 0f
    private var avatarCenterY = 0f

    /**
     * Shown in place of an empty or "0" super-like count. It comes from the superLikeDefaultTxt
     * attribute.
     */
    private var superLikeDefaultText = EMPTY

    private var aiGeneratedVisible = false

    private var onReelsViewCallback: OnReelsViewCallback? = null
    private var recyclerView: RecyclerView? = null

    private var adapter: MediaAdapter<OnCarouselListener>? = null
    private var playerPool: VideoPlayerPool? = null
    /**
     * Stored by setReels() and reset to -1 by clear().
     */
    private var position: Int = -1

    /**
     * Both are attached to the child RecyclerView in onFinishInflate(). The PagerSnapHelper makes
     * each swipe settle on exactly one page.
     */
    private val helper: SnapHelper = PagerSnapHelper()
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    /**
     * The page the overlay indicator currently shows. onScrolled() updates the overlay only when
     * the page past the halfway point differs from this value.
     */
    private var lastDominantPage = 0

    /**
     * The bound item and its post. tap() and the playback callbacks do nothing while these are
     * null.
     */
    private var contentItem: ContentItem? = null
    private var postVideo: Post? = null

    private var isSelected = false
    /**
     * True between onAnimationStarted() and onAnimationFinished(). While it is set, dispatchDraw()
     * repositions the bottom texts on every frame and onRequestLayout() only redraws.
     */
    private var isDescriptionAnimating = false

    /**
     * Starts true. It decides whether breakTexts() reserves width for the button and whether the
     * button is positioned, drawn and tappable.
     */
    private var followButtonVisible = true
    /**
     * Half the width of the widest item in the right column, computed in breakTexts(). Both
     * positionRightColumn() and positionBottomTexts() read it, so breakTexts() must run first.
     */
    private var rightColumnHalfWidth = 0f

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Down position recorded in onTouchEvent(). hasLastDown is cleared when the description
     * consumes a move or an up, and on cancel, so a tap is reported only for an unbroken down/up
     * pair.
     */
    private var lastDownX = 0f
    private var lastDownY = 0f
    private var hasLastDown = false

    /**
     * Reused buffer for getLocationOnScreen(), so the tap paths do not allocate a new array.
     */
    private val tmpLocation = IntArray(2)

    /**
     * Starts true so that the first invalidate() also requests a layout.
     */
    private var layoutDirty = true

    /**
     * Observes carousel touches without consuming them, since it always returns false. Its only
     * effect is on whether ancestors may intercept the gesture.
     */
    private val carouselTouchListener = object :
        RecyclerView.SimpleOnItemTouchListener() {
        private var startX = 0f;
        private var startY = 0f

        override fun onInterceptTouchEvent(
            rv: RecyclerView, e: MotionEvent
        ): Boolean {
            // A carousel with one page or none has nothing to swipe, so ancestors keep full
            // control.
            if ((adapter?.itemCount ?: 0) <= 1) return false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = e.x; startY = e.y
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = abs(e.x - startX)
                    val dy = abs(e.y - startY)
                    // Example with touchSlop 16: a move of dx 30, dy 10 counts as a horizontal
                    // drag, and ancestors are told not to intercept, so an outer scroller cannot
                    // take the swipe. A move of dx 10, or of dx 20 with dy 25, leaves them free.
                    if (dx > dy && dx > touchSlop) {
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // The request is released at the end of the gesture so the next gesture starts
                    // with normal interception.
                    rv.parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            return false
        }
    }

    /**
     * Added in onAttachedToWindow() and removed in onDetachedFromWindow().
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Scrolls with no horizontal change and single-page carousels are ignored.
            if (dx == 0 || (adapter?.itemCount ?: 0) <= 1) return

            val first = layoutManager.findFirstVisibleItemPosition()
            if (first == RecyclerView.NO_POSITION) return
            val view = layoutManager.findViewByPosition(first) ?: return

            // The width is clamped to at least 1 so an unlaid-out page cannot cause a division by
            // zero.
            val width = view.width.coerceAtLeast(1)
            // Fraction of the first visible page scrolled off to the left. For example, width 1080
            // and left -700 give 0.648. The value is capped at 0.99 so the dot indicator never
            // reports a whole extra page.
            val progress = (-view.left.toFloat() / width).coerceIn(0f, 0.99f)

            pagerIndicator.setScrollState(first, progress)

            // At progress 0.648 the next page covers more than half the screen, so the target is
            // first + 1; at 0.4 it stays first. The overlay is updated and shown only when this
            // target changes.
            val targetPage = if (progress > 0.5f) first + 1 else first
            if (targetPage != lastDominantPage) {
                lastDominantPage = targetPage
                overlayIndicator.setCurrentPage(targetPage)
                overlayIndicator.show()
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Once the snap settles, the page the helper snapped to becomes the value for both
            // indicators and lastDominantPage.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && (adapter?.itemCount ?: 0) > 1) {
                val page = findSnapPosition()
                lastDominantPage = page
                pagerIndicator.setCurrentPage(page)
                overlayIndicator.setCurrentPage(page)

                // Only a selected item tells the adapter which page is active; an unselected item
                // leaves the adapter's selection unchanged.
                if (isSelected) adapter?.setSelected(page)
                invalidate()
            }
        }
    }

    init {
        // Clears the ViewGroup default of skipping its own draw.
        setWillNotDraw(false)
        try {
            val ta = context.obtainStyledAttributes(
                attrs, R.styleable.ReelsItemView, defStyleAttr, defStyleRes
            )
            // Order matters here. readDimensions() fills the sizes that the later steps read, such
            // as textSize as the follow button's default text size and paddingEnd for the icon
            // touch areas.
            readDimensions(ta)
            setupComponents(ta)
            setupIcons(ta)
            setupFollowButton(ta)
            setupIndicators(ta)

            // Sample content is applied only when rendering in the layout editor.
            if (isInEditMode) applyPreviewData(ta)
            ta.recycle()
        } catch (e: Exception) {
            // If any step throws, the remaining setup steps are skipped and the view keeps its
            // defaults; the error is only logged.
            Log.e(TAG, "Failed to read attributes", e)
        }
    }

    private fun readDimensions(ta: TypedArray) {
        iconSize = ta.getDimensionPixelSize(R.styleable.ReelsItemView_iconSize, 0)
        superLikeIconSize = ta.getDimensionPixelSize(R.styleable.ReelsItemView_superLikeIconSize, iconSize)
        titleBadgeSize = ta.getDimensionPixelSize(R.styleable.ReelsItemView_titleBadgeSize, 0)
        titleBadgePadding = ta.getDimensionPixelSize(R.styleable.ReelsItemView_titleBadgePadding, 0)
        paddingStart = ta.getDimensionPixelSize(R.styleable.ReelsItemView_paddingStart, 0)
        paddingEnd = ta.getDimensionPixelSize(R.styleable.ReelsItemView_paddingEnd, 0)
        paddingTop = ta.getDimensionPixelSize(R.styleable.ReelsItemView_paddingTop, 0)
        paddingBottom = ta.getDimensionPixelSize(R.styleable.ReelsItemView_paddingBottom, 0)
        innerHorizontalPadding =
            ta.getDimensionPixelSize(R.styleable.ReelsItemView_innerHorizontalPadding, 0)
        innerVerticalPadding =
            ta.getDimensionPixelSize(R.styleable.ReelsItemView_innerVerticalPadding, 0)
        avatarRadius = ta.getDimensionPixelSize(R.styleable.ReelsItemView_avatarRadius, 0)

        textSize = ta.getDimensionPixelSize(R.styleable.ReelsItemView_android_textSize, 0)
        iconsTextPadding = ta.getDimensionPixelSize(R.styleable.ReelsItemView_iconsTextPadding, 0)
        titleBottomPadding = ta.getDimensionPixelSize(R.styleable.ReelsItemView_titleBottomPadding, 0)
        targetButtonPadding = ta.getDimensionPixelSize(R.styleable.ReelsItemView_targetButtonPadding, 0)
    }

    private fun setupComponents(ta: TypedArray) {
        avatarComponent.setRadius(avatarRadius)
        storyRing.configure(
            strokePx = storyRingStrokePx,
            brandTop = ContextCompat.getColor(context, R.color.story_tray_brand_top),
            brandBot = ContextCompat.getColor(context, R.color.story_tray_brand_bot),
            seenColor = ContextCompat.getColor(context, R.color.story_tray_seen_ring)
        )
        // The avatarSrc drawable, tinted with avatarSrcColor, is shown when there is no loaded
        // avatar image.
        avatarComponent.setFallbackDrawable(ta.getDrawable(R.styleable.ReelsItemView_avatarSrc))
        avatarComponent.setFallbackTint(
            ta.getColor(
                R.styleable.ReelsItemView_avatarSrcColor, Color.BLACK
            )
        )
        avatarComponent.setBorderStyle(
            ta.getColor(R.styleable.ReelsItemView_avatarBorderColor, Color.BLACK),
            ta.getDimension(R.styleable.ReelsItemView_avatarBorderStrokeWidth, 0f)
        )
        // Avatar images finish loading later, so the component's change callback triggers a
        // redraw.
        avatarComponent.setOnChangedListener { invalidate() }

        val textColor = ta.getColor(R.styleable.ReelsItemView_android_textColor, Color.BLACK)

        // Layout column text
        titleText.setTouchPaddingV(titleBottomPadding)
        aiGeneratedText.setText(ta.getString(R.styleable.ReelsItemView_aiTxt))

        // The five counts and the title share colour, size and the medium font. The AI badge and
        // the description use the regular font.
        listOf(
            likeCountTxt, commentCountTxt, shareCountTxt, superLikeCountTxt, collectionCountTxt, titleText
        ).forEach { txt ->
            txt.setColor(textColor)
            txt.setTextSize(this.textSize)
            txt.setTextFont(typeFaceMedium)
        }

        superLikeDefaultText = ta.getString(R.styleable.ReelsItemView_superLikeDefaultTxt) ?: EMPTY
        // The super-like count shows the default text until setSuperLikeCount() supplies a real
        // number.
        superLikeCountTxt.setText(superLikeDefaultText)

        // AI badge text
        val descSize = (this.textSize * 0.85f).toInt()
        // The badge text is 85% of textSize, so 40px becomes 34px.
        aiGeneratedText.setColor(textColor)
        aiGeneratedText.setTextSize(descSize)
        aiGeneratedText.setTextFont(typeFaceRegular)

        aiGeneratedText.setBackground(
            ta.getColor(R.styleable.ReelsItemView_aiTxtBackgroundColor, 0x4DFFFFFF),
            ta.getDimension(R.styleable.ReelsItemView_aiTxtBackgroundCorner, 0f),
            ta.getDimension(R.styleable.ReelsItemView_aiTxtBackgroundPadding, 0f)
        )

        // The target button reuses paddingStart as its horizontal padding, and its change callback
        // redraws this view.
        targetButton.configure(
            textSize = this.textSize,
            font = typeFaceRegular,
            paddingH = this.paddingStart,
            paddingV = this.targetButtonPadding,
            cornerRadius = ta.getDimension(R.styleable.ReelsItemView_targetButtonCorner, 0f),
            endIcon = ta.getDrawable(R.styleable.ReelsItemView_targetButtonEndIcon),
            endIconSize = this.textSize,
        ) { invalidate() }

        descriptionText.configure(
            textSize = this.textSize.toFloat(),
            textColor = textColor,
            linkColor = ta.getColor(R.styleable.ReelsItemView_descriptionLinkColor, Color.BLACK),
            moreText = ta.getString(R.styleable.ReelsItemView_descriptionMoreText) ?: EMPTY,
            moreColor = ta.getColor(R.styleable.ReelsItemView_descriptionMoreColor, Color.BLACK),
            maxCollapsedLines = ta.getInt(R.styleable.ReelsItemView_descriptionMaxLine, 0),
            typeFace = typeFaceRegular,
        )
        // The description expands upward, which matches positionBottomTexts() stacking it from the
        // bottom edge. It shares this view's touch slop for its own gesture handling.
        descriptionText.setExpandDirection(ExpandableText.ExpandDirection.UP)
        descriptionText.setTouchSlop(touchSlop)

    }

    private fun setupIcons(ta: TypedArray) {
        // Each touch area reaches half an icon to the left and, to the right, across paddingEnd
        // plus half an icon, so taps near the screen edge still hit the column. Vertically it
        // reaches innerVerticalPadding above and below.
        val verticalPadding = innerVerticalPadding
        val horizontalLeft = (iconSize / 2)
        val horizontalRight = (paddingEnd + iconSize / 2)

        // Like and bookmark have checked drawables and colours, animate on toggle, and redraw this
        // view through their callback.
        likeIcon = ViewClickableIcon(
            drawable = ta.getDrawable(R.styleable.ReelsItemView_likeIcon),
            checkedDrawable = ta.getDrawable(R.styleable.ReelsItemView_likeCheckedIcon),
            color = ta.getColor(R.styleable.ReelsItemView_likeColor, Color.BLACK),
            colorChecked = ta.getColor(R.styleable.ReelsItemView_likeCheckedColor, Color.BLACK),
            shadowEnabled = true,
            iconSize = iconSize,
            touchPadding = Rect(horizontalLeft, verticalPadding, horizontalRight, verticalPadding),
            animateOnToggle = true,
        ) {
            invalidate()
        }

        commentIcon = ViewClickableIcon(
            drawable = ta.getDrawable(R.styleable.ReelsItemView_commentIcon),
            color = ta.getColor(R.styleable.ReelsItemView_commentColor, Color.BLACK),
            shadowEnabled = true,
            iconSize = iconSize,
            touchPadding = Rect(horizontalLeft, verticalPadding, horizontalRight, verticalPadding),
        )

        shareIcon = ViewClickableIcon(
            drawable = ta.getDrawable(R.styleable.ReelsItemView_shareIcon),
            color = ta.getColor(R.styleable.ReelsItemView_shareColor, Color.BLACK),
            shadowEnabled = true,
            iconSize = iconSize,
            touchPadding = Rect(horizontalLeft, verticalPadding, horizontalRight, verticalPadding),
        )

        bookmarkIcon = ViewClickableIcon(
            drawable = ta.getDrawable(R.styleable.ReelsItemView_bookmarkIcon),
            checkedDrawable = ta.getDrawable(R.styleable.ReelsItemView_bookmarkCheckedIcon),
            color = ta.getColor(R.styleable.ReelsItemView_bookmarkColor, Color.BLACK),
            colorChecked = ta.getColor(R.styleable.ReelsItemView_bookmarkCheckedColor, Color.BLACK),
            shadowEnabled = true,
            iconSize = iconSize,
            touchPadding = Rect(horizontalLeft, verticalPadding, horizontalRight, verticalPadding),
            animateOnToggle = true,
        ) { invalidate() }

        // The more icon is the lowest in the column, so its touch area reaches down by
        // paddingBottom instead of innerVerticalPadding.
        moreIcon = ViewClickableIcon(
            drawable = ta.getDrawable(R.styleable.ReelsItemView_moreIcon),
            color = ta.getColor(R.styleable.ReelsItemView_moreIconColor, Color.BLACK),
            shadowEnabled = true,
            iconSize = iconSize,
            touchPadding = Rect(horizontalLeft, verticalPadding, horizontalRight, paddingBottom),
        )

        // The super-like drawable is resolved by resource id and left null when the attribute is
        // unset (id 0). No colour, checked state or shadow is passed for it.
        val isDefinedSuperLike = ta.getResourceId(R.styleable.ReelsItemView_superLikeIcon, 0)
        superLikeIcon = ViewClickableIcon(
            drawable = if (isDefinedSuperLike != 0) isDefinedSuperLike.let { AppCompatResources.getDrawable(context, it) } else null,
            iconSize = superLikeIconSize,
            touchPadding = Rect(horizontalLeft, verticalPadding, horizontalRight, verticalPadding),
        )
    }

    private fun setupFollowButton(ta: TypedArray) {
        val btnText = ta.getString(R.styleable.ReelsItemView_followBtn_text)
        // The follow text size falls back to the view's textSize.
        val btnTextSize = ta.getDimension(R.styleable.ReelsItemView_followBtn_textSize, this@ReelsItemView.textSize.toFloat())
        val btnStyle = DrawableButton.Style(
            ta.getColor(R.styleable.ReelsItemView_followBtn_overlayTextColor, Color.WHITE),
            Color.TRANSPARENT,
            ta.getColor(R.styleable.ReelsItemView_followBtn_overlayBorderColor, Color.WHITE),
            ta.getDimension(R.styleable.ReelsItemView_followBtn_overlayBorderWidth, 2f),
            ta.getDimension(R.styleable.ReelsItemView_followBtn_cornerRadius, 0f),
            ta.getDimension(R.styleable.ReelsItemView_followBtn_paddingH, 0f),
            ta.getDimension(R.styleable.ReelsItemView_followBtn_paddingV, 0f)
        )

        followButton.setText(btnText ?: EMPTY)
        followButton.setTextSize(btnTextSize)
        followButton.applyStyle(btnStyle)
    }

    private fun setupIndicators(ta: TypedArray) {
        // The dot indicator takes three sizes, a spacing and two colours. The overlay takes text
        // size, colours, padding, radius, margin, a show delay and a fade duration.
        pagerIndicator.configure(
            ta.getDimensionPixelSize(R.styleable.ReelsItemView_pagerActiveSize, 0),
            ta.getDimensionPixelSize(R.styleable.ReelsItemView_pagerSize, 0),
            ta.getDimensionPixelSize(R.styleable.ReelsItemView_pagerSmallSize, 0),
            ta.getDimensionPixelSize(R.styleable.ReelsItemView_pagerSpacing, 0),
            ta.getColor(R.styleable.ReelsItemView_pagerPrimaryColor, Color.BLACK),
            ta.getColor(R.styleable.ReelsItemView_pagerSecondaryColor, Color.BLACK),
        )

        overlayIndicator.configure(
            ta.getDimensionPixelSize(R.styleable.ReelsItemView_pagerOverlayTextSize, 0),
            ta.getColor(R.styleable.ReelsItemView_pagerOverlayColor, Color.BLACK),
            ta.getColor(R.styleable.ReelsItemView_pagerOverlayTextColor, Color.BLACK),
            ta.getDimensionPixelSize(R.styleable.ReelsItemView_pagerOverlayPaddingH, 0),
            ta.getDimensionPixelSize(R.styleable.ReelsItemView_pagerOverlayPaddingV, 0),
            ta.getDimension(R.styleable.ReelsItemView_pagerOverlayRadius, 0f),
            ta.getDimensionPixelSize(R.styleable.ReelsItemView_pagerOverlayMargin, 0),
            ta.getInt(R.styleable.ReelsItemView_pagerOverlayShowDelay, 0),
            ta.getInt(R.styleable.ReelsItemView_pagerOverlayFadeDuration, 0),
        )

        // These call super.invalidate() directly, bypassing the override, so indicator animation
        // frames redraw without turning a pending dirty flag into a relayout.
        pagerIndicator.setOnChangedListener { super@ReelsItemView.invalidate() }
        overlayIndicator.setInvalidateCallback { super@ReelsItemView.invalidate() }
    }

    /**
     * For the editor preview, fills the texts and badge from attributes and shows a six-page
     * carousel on page 2.
     */
    private fun applyPreviewData(ta: TypedArray) {
        ta.getString(R.styleable.ReelsItemView_title)?.let { setTitleTxt(it) }
        ta.getString(R.styleable.ReelsItemView_description)?.let { setDescriptionText(it) }
        ta.getDrawable(R.styleable.ReelsItemView_titleBadge)?.let { setTitleBadge(it) }
        ta.getString(R.styleable.ReelsItemView_likeCount)?.let { setLikeCount(it) }
        ta.getString(R.styleable.ReelsItemView_commentCount)?.let { setCommentCount(it) }
        ta.getString(R.styleable.ReelsItemView_shareCount)?.let { setShareCount(it) }
        setAiGenerated(ta.getBoolean(R.styleable.ReelsItemView_hasAiBadge, false))

        pagerIndicator.setPages(6)
        pagerIndicator.setCurrentPage(2)
        overlayIndicator.setPages(6)
        overlayIndicator.setCurrentPage(2)
    }


    /**
     * Takes the spec sizes as given in every measure mode, so the item always fills what the
     * parent offers. All component measuring and positioning happens here rather than in
     * onLayout().
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)

        // Order matters here. setMeasuredDimension() has already set measuredWidth for
        // positionBottomTexts(), measureComponents() computes rightColumnHalfWidth, and
        // layoutComponents() consumes it.
        measureComponents(width)
        layoutComponents(width, height)
        measureChild(width, height)
    }

    private fun measureComponents(viewWidth: Int) {
        avatarComponent.measure()
        followButton.measure()
        breakTexts(viewWidth)
    }

    private fun breakTexts(viewWidth: Int) {
        // Counts are broken to twice the icon width with no ellipsis suffix.
        val defaultWidth = iconSize * 2
        listOf(
            likeCountTxt, commentCountTxt, shareCountTxt, superLikeCountTxt, collectionCountTxt
        ).forEach { it.breakText(defaultWidth, EMPTY) }

        // Determine the widest item in the right column to center-align them
        rightColumnHalfWidth = maxOf(
            iconSize / 2f,
            superLikeIconSize / 2f,
            likeCountTxt.width / 2f,
            commentCountTxt.width / 2f,
            shareCountTxt.width / 2f,
            superLikeCountTxt.width / 2f,
            collectionCountTxt.width / 2f
        )

        // Example: width 1080, paddings 16 and 16, rightColumnHalfWidth 24 give contentWidth 1000.
        // With avatarRadius 20, innerHorizontalPadding 12 and a visible 100px follow button
        // (followTaken 112), the title gets 1000 - 40 - 12 - 112 = 836px, ellipsized with "...".
        val contentWidth = viewWidth - paddingStart - paddingEnd - (rightColumnHalfWidth * 2).toInt()
        val followTaken = if (followButtonVisible) innerHorizontalPadding + followButton.width().toInt() else 0
        val titleMaxWidth = (contentWidth - avatarRadius * 2 - innerHorizontalPadding - followTaken).coerceAtLeast(0)

        titleText.breakText(titleMaxWidth, END_OF_LINE)
        if (aiGeneratedVisible) {
            // The badge is broken to the content width minus its background padding on both sides.
            val aiBgWidth = contentWidth - (aiGeneratedText.getBgPaddingV() * 2).toInt()
            aiGeneratedText.breakText(aiBgWidth, END_OF_LINE)
        }
        descriptionText.breakText(contentWidth)
    }

    private fun layoutComponents(viewWidth: Int, viewHeight: Int) {
        // The description may grow to at most half the view's height.
        descriptionText.setMaxVisibleHeight(viewHeight / 2)

        positionRightColumn(viewWidth, viewHeight)
        // The top of the bottom stack becomes the anchor for the dot indicator.
        val textsTopY = positionBottomTexts(viewHeight)
        positionIndicators(viewWidth, textsTopY)
    }

    private fun positionRightColumn(viewWidth: Int, viewHeight: Int) {
        val halfIcon = iconSize / 2f
        val halfSuperIcon = superLikeIconSize / 2f

        // Example: width 1080, paddingEnd 16 and rightColumnHalfWidth 24 put the column centre at
        // x 1040. Every icon and count is centred on it.
        val centerColumnX = viewWidth - paddingEnd - rightColumnHalfWidth

        // Vertical step per icon that has a count under it. For example, 16 + 48 + 4 + 20 = 88px.
        val standardGap = innerVerticalPadding + iconSize + iconsTextPadding + likeCountTxt.getLineHeight()
        val superLikeGap = innerVerticalPadding + superLikeIconSize + iconsTextPadding + superLikeCountTxt.getLineHeight()

        // Start from the very bottom
        var currentY = viewHeight - paddingBottom - iconSize

        // 1. More Icon
        moreIcon?.setPosition(centerColumnX - halfIcon, currentY.toFloat())

        // 2. Collection & Bookmark Icon
        val hasCollection = collectionCountTxt.isNotEmpty()
        // Without a collection count, the bookmark steps up only by innerVerticalPadding plus one
        // icon. For example, with height 2000, paddingBottom 32 and iconSize 48, more sits at 1920
        // and bookmark at 1856.
        currentY -= if (hasCollection) standardGap else (innerVerticalPadding + iconSize)

        bookmarkIcon?.setPosition(centerColumnX - halfIcon, currentY.toFloat())
        if (hasCollection) positionCountUnderIcon(collectionCountTxt, centerColumnX, currentY.toFloat(), iconSize)

        // 3. Share Icon
        currentY -= standardGap
        shareIcon?.setPosition(centerColumnX - halfIcon, currentY.toFloat())
        if (shareCountTxt.isNotEmpty()) positionCountUnderIcon(shareCountTxt, centerColumnX, currentY.toFloat(), iconSize)

        // 4. Comment Icon
        currentY -= standardGap
        commentIcon?.setPosition(centerColumnX - halfIcon, currentY.toFloat())
        if (commentCountTxt.isNotEmpty()) positionCountUnderIcon(commentCountTxt, centerColumnX, currentY.toFloat(), iconSize)

        // 5. Like Icon
        currentY -= standardGap
        likeIcon?.setPosition(centerColumnX - halfIcon, currentY.toFloat())
        if (likeCountTxt.isNotEmpty()) positionCountUnderIcon(likeCountTxt, centerColumnX, currentY.toFloat(), iconSize)

        // 6. Super Like Icon
        currentY -= superLikeGap
        // Super-like sits at the top of the column and uses its own icon size and line height for
        // its step.
        superLikeIcon?.setPosition(centerColumnX - (halfSuperIcon), currentY.toFloat())
        // Super like count is always positioned; it falls back to the default text
        positionCountUnderIcon(superLikeCountTxt, centerColumnX, currentY.toFloat(), superLikeIconSize)
    }

    /**
     * Ascent is negative, so subtracting it puts the text's top iconsTextPadding below the icon.
     * For example, iconY 1000, height 48, padding 4 and ascent -30 give a baseline of 1082.
     */
    private fun positionCountUnderIcon(txt: LineText, cX: Float, iconY: Float, iconHeight: Int) {
        txt.setPosition(
            cX - txt.width / 2f,
            iconY + iconHeight + iconsTextPadding - txt.getAscent()
        )
    }

    private fun positionBottomTexts(viewHeight: Int): Float {
        val startX = paddingStart.toFloat()
        // The left edge of the right column; the follow button is clamped to stay left of it.
        val columnLeft = measuredWidth - paddingEnd - (rightColumnHalfWidth * 2)

        var currentBottomY = (viewHeight - paddingBottom).toFloat()

        // Both flags are required: a badge marked visible but with empty text takes no room.
        if (aiGeneratedVisible && aiGeneratedText.isNotEmpty()) {
            val aiBgPaddingV = aiGeneratedText.getBgPaddingV()
            // The baseline leaves room for the text's descent and the background padding above the
            // bottom edge.
            val aiBaseline = currentBottomY - aiGeneratedText.getDescent() - aiBgPaddingV
            aiGeneratedText.setPosition(startX + aiBgPaddingV, aiBaseline)

            // The stack moves up by the badge line, its background padding on both sides, and the
            // titleBottomPadding gap.
            currentBottomY -= (aiGeneratedText.getLineHeight() + aiBgPaddingV * 2 + titleBottomPadding).toFloat()
        }

        if (descriptionText.isNotEmpty) {
            // The description receives the current bottom of the stack, and the stack then moves
            // up by its height.
            descriptionText.setPosition(startX, currentBottomY)
            currentBottomY -= (descriptionText.getHeight() + titleBottomPadding).toFloat()
        }

        // Title and Avatar row
        val titleLineH = titleText.getDescent() - titleText.getAscent()
        // The row height is the tallest of the avatar diameter, the follow button and the title
        // line, and avatar, title and button are all centred on that row.
        val textBlockH = kotlin.math.max((avatarRadius * 2).toFloat(), kotlin.math.max(followButton.height(), titleLineH))
        val titleBlockTop = (currentBottomY - textBlockH)
        val titleCenterY = titleBlockTop + textBlockH / 2f

        avatarCenterX = startX + avatarRadius
        avatarCenterY = titleCenterY

        val titleStartX = startX + avatarRadius * 2 + innerHorizontalPadding
        // Centres the text vertically. With ascent -30 and descent 8, the baseline is 11px below
        // the row centre.
        val titleBaseline = titleCenterY - (titleText.getAscent() + titleText.getDescent()) / 2f
        titleText.setPosition(titleStartX, titleBaseline)

        if (followButtonVisible) {
            val followY = titleCenterY - followButton.height() / 2f
            // The button follows the title but is pulled left when it would run into the right
            // column.
            val followX = (titleStartX + titleText.getTotalWidth() + innerHorizontalPadding).coerceAtMost(columnLeft - followButton.width())
            followButton.setPosition(followX, followY)
        }

        if (targetButton.isNotEmpty()) {
            // The target button sits innerVerticalPadding above the title row, and the stack's top
            // becomes the button's top.
            val deckTop = (titleBlockTop - innerVerticalPadding).toInt()
            val maxWidth = (measuredWidth - paddingStart - paddingEnd - rightColumnHalfWidth * 2).toInt()
            targetButton.layout(maxWidth, deckTop, paddingStart.toFloat())
            currentBottomY = (deckTop - targetButton.getFullHeight()).toFloat()
        } else {
            currentBottomY = titleBlockTop
        }

        // The gradient reaches 40% of the covered height above the stack. For example, viewHeight
        // 2000 and top 1600 give gradTop 1440.
        val gradTop = currentBottomY - (viewHeight - currentBottomY) * 0.4f
        bottomGradient.update(measuredWidth, gradTop, viewHeight.toFloat())

        return currentBottomY
    }

    private fun positionIndicators(viewWidth: Int, textsTopY: Float) {
        // The dots are centred horizontally, innerVerticalPadding above the top of the bottom
        // stack.
        val bottomAnchorY = textsTopY - innerVerticalPadding
        pagerIndicator.setPosition(
            x = (viewWidth - pagerIndicator.getWidth()) / 2f,
            y = bottomAnchorY
        )
        // The overlay page indicator is anchored at the view's right edge and the top padding.
        overlayIndicator.setPosition(viewWidth.toFloat(), paddingTop.toFloat())
    }

    /**
     * Only the first child is measured, to exactly the full view size.
     */
    private fun measureChild(viewWidth: Int, viewHeight: Int) {
        if (childCount > 0) {
            getChildAt(0).measure(
                MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY),
            )
        }
    }

    /**
     * The carousel child always fills the whole view.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount > 0) {
            getChildAt(0).layout(0, 0, r - l, b - t)
        }
    }

    /**
     * The children (the carousel) are drawn first, then the indicators, the bottom block and the
     * right column on top.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // While the description animates, its height changes on every frame without a layout, so
        // the bottom block is repositioned before painting.
        if (isDescriptionAnimating) positionBottomTexts(measuredHeight)
        drawIndicators(canvas)
        drawBottomTexts(canvas)
        drawRightColumn(canvas)
    }

    private fun drawRightColumn(canvas: Canvas) {
        // Draw Super Like Icon and count
        superLikeIcon?.draw(canvas)
        superLikeCountTxt.draw(canvas)

        // Draw Standard Icons
        likeIcon?.draw(canvas)
        likeCountTxt.draw(canvas)

        commentIcon?.draw(canvas)
        commentCountTxt.draw(canvas)

        shareIcon?.draw(canvas)
        shareCountTxt.draw(canvas)

        // Draw Bookmark and More Icons + Count
        bookmarkIcon?.draw(canvas)
        collectionCountTxt.draw(canvas)

        moreIcon?.draw(canvas)
    }

    private fun drawBottomTexts(canvas: Canvas) {
        bottomGradient.draw(canvas)
        targetButton.draw(canvas)

        // The avatar border is drawn only when no story ring replaces it.
        avatarComponent.drawCentered(canvas, avatarCenterX, avatarCenterY, drawBorder = !hasStory)
        // The ring is drawn fully seen (1) or unseen (0). When draw() returns true, another
        // animation frame is requested so the ring keeps updating.
        if (hasStory && storyRing.draw(
                canvas,
                avatarCenterX,
                avatarCenterY,
                storyRingRadius(),
                if (storySeen) 1f else 0f,
                loading = storyLoading,
            )
        ) {
            postInvalidateOnAnimation()
        }

        titleText.draw(canvas)

        if (followButtonVisible) followButton.draw(canvas)

        descriptionText.draw(canvas)

        if (aiGeneratedVisible) aiGeneratedText.draw(canvas)
    }

    private fun drawIndicators(canvas: Canvas) {
        pagerIndicator.draw(canvas)
        overlayIndicator.draw(canvas)
    }

    // Intercept touch early so RecyclerView doesn't swallow the clicks
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Taking ACTION_DOWN routes the rest of the gesture to this view's onTouchEvent() instead
        // of the carousel. Other touches go through the default interception.
        if (ev.action == MotionEvent.ACTION_DOWN && isTouchOnOverlay(ev)) {
            return true // Take control and steal the event from the underlying RecyclerView
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Covers every target checked in tap() plus the description. The follow button counts only
     * while it is visible.
     */
    private fun isTouchOnOverlay(ev: MotionEvent): Boolean {
        return targetButton.isPressed(ev) || isAvatarPressed(ev) || likeIcon?.isPressed(ev) == true ||
                superLikeIcon?.isPressed(ev) == true ||
                commentIcon?.isPressed(ev) == true || shareIcon?.isPressed(ev) == true ||
                bookmarkIcon?.isPressed(ev) == true || moreIcon?.isPressed(ev) == true ||
                (followButtonVisible && followButton.isPressed(ev)) || titleText.isPressed(ev) ||
                descriptionText.isPressed(ev)
    }

    /**
     * Circle hit test. With radius 20, a touch at dx 12, dy 16 gives 400 <= 400, so it counts as
     * on the avatar.
     */
    private fun isAvatarPressed(ev: MotionEvent): Boolean {
        val dx = ev.x - avatarCenterX
        val dy = ev.y - avatarCenterY
        return (dx * dx + dy * dy) <= (avatarRadius * avatarRadius)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Returning true for every down that reaches here keeps this view receiving the
                // rest of the gesture.
                lastDownX = event.x; lastDownY = event.y; hasLastDown = true
                descriptionText.onTouchDown(event.x, event.y)
                // When the description asks for exclusive touch, ancestors are barred from
                // intercepting the gesture.
                if (descriptionText.wantsExclusiveTouch()) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // A move consumed by the description cancels the pending tap.
                if (descriptionText.onTouchMove(event.x, event.y)) {
                    hasLastDown = false
                    return true
                }
            }

            MotionEvent.ACTION_UP -> {
                if (descriptionText.onTouchUp(event.x, event.y)) {
                    hasLastDown = false
                    return true
                }
                // A tap needs movement under touchSlop on both axes. With slop 16, a release 10px
                // and 5px away is a tap, and one 20px away is not.
                if (hasLastDown && abs(lastDownX - event.x) < touchSlop && abs(
                        lastDownY - event.y
                    ) < touchSlop
                ) {
                    hasLastDown = false
                    return tap(event)
                }
                hasLastDown = false
            }

            MotionEvent.ACTION_CANCEL -> {
                hasLastDown = false
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * The first matching target wins, in the order listed, so overlapping touch areas resolve to
     * the earlier entry. Nothing fires unless both a post and a content item are bound.
     */
    private fun tap(event: MotionEvent): Boolean {
        val item = postVideo ?: return false
        val contentItem = contentItem ?: return false

        when {
            targetButton.isPressed(event) -> {
                onReelsViewCallback?.onTargetPressed(item)
                return true
            }

            likeIcon?.isPressed(event) == true -> {
                // Filled only when the icon is unchecked and has bounds; otherwise onLikePressed()
                // is used.
                val iconRect = Rect()
                // Unliking never requests a reaction; a plain tap goes to the toggle handler.
                if (likeIcon?.isChecked() == true) {
                    onReelsViewCallback?.onLikePressed(contentItem)
                } else if (likeIconScreenRect(iconRect)) {
                    // Hand the icon's on-screen rect to the host so it can anchor the reaction UI.
                    onReelsViewCallback?.onReactionRequested(contentItem, iconRect)
                } else {
                    onReelsViewCallback?.onLikePressed(contentItem)
                }
                return true
            }

            superLikeIcon?.isPressed(event) == true -> {
                onReelsViewCallback?.onSuperLikePressed(item)
                return true
            }

            commentIcon?.isPressed(event) == true -> {
                onReelsViewCallback?.onCommentPressed(contentItem)
                return true
            }

            shareIcon?.isPressed(event) == true -> {
                onReelsViewCallback?.onSharePressed(item)
                return true
            }

            bookmarkIcon?.isPressed(event) == true -> {
                onReelsViewCallback?.onBookmarkPressed(item)
                return true
            }

            moreIcon?.isPressed(event) == true -> {
                onReelsViewCallback?.onMoreBtnPressed(item)
                return true
            }

            followButtonVisible && followButton.isPressed(event) -> {
                // The tap is consumed even when the post has no user to follow.
                item.user?.let { onReelsViewCallback?.onFollowPressed(it) }
                return true
            }

            // The story check comes before the profile check, so with a story the avatar opens the
            // story and only the title leads to the profile.
            hasStory && isAvatarPressed(event) -> {
                openStoryFromAvatar()
                return true
            }

            isAvatarPressed(event) || titleText.isPressed(event) -> {
                onReelsViewCallback?.onUserProfilePressed(item.user, item.isSelf)
                return true
            }
        }
        return false
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val child = if (childCount > 0) getChildAt(0) else null
        // Configures only the first child, only if it is a RecyclerView, and only once.
        if (recyclerView == null && child is RecyclerView) {
            recyclerView = child.apply {
                setHasFixedSize(true)
                // The off-screen cache and the initial prefetch are both limited to one item.
                setItemViewCacheSize(1)
                setItemAnimator(null)
                this@ReelsItemView.layoutManager.initialPrefetchItemCount = 1
                setLayoutManager(this@ReelsItemView.layoutManager)
                // SnapHelper.attachToRecyclerView() throws if the RecyclerView already has an
                // OnFlingListener, so the listener is cleared first.
                onFlingListener = null
                setNestedScrollingEnabled(false)
                helper.attachToRecyclerView(this)
                addOnItemTouchListener(carouselTouchListener)
            }
        }
    }

    /**
     * This has an effect only after onFinishInflate() has found the RecyclerView.
     */
    fun setSharedViewPool(pool: RecyclerView.RecycledViewPool) { recyclerView?.setRecycledViewPool(pool) }
    fun setPlayerPool(pool: VideoPlayerPool) { playerPool = pool }

    /**
     * The request manager always reaches the avatar and the target button, but the adapter is
     * built only once, so later calls do not rebuild it.
     */
    fun setRequestManager(requestManager: RequestManager) {
        avatarComponent.setRequestManager(requestManager)
        targetButton.setRequestManager(requestManager)

        if (adapter != null) return

        // Precondition: the adapter needs the player pool, so setPlayerPool() must run first, or
        // this throws.
        val pool = playerPool
            ?: throw IllegalStateException("setPlayerPool() must be called before setRequestManager()")

        adapter = MediaAdapter(this, ReelsMediaViewHolderFactory(), requestManager, pool)
        recyclerView?.setAdapter(adapter)
    }

    fun setReels(item: ContentItem, position: Int, selected: Boolean) {
        // The flag is true when the incoming post has the same id as the bound one. The reset
        // block below runs only for a different post or when none was bound.
        val isContentChanged = postVideo?.id == item.post.id
        contentItem = item
        postVideo = item.post
        this.position = position
        isSelected = selected

        if (!isContentChanged) {
            adapter?.setData(item.post.medias)
            markDirty()
            // A newly bound post starts on its first page, with the page counts of both indicators
            // set from its media list, or 0 when it has none.
            recyclerView?.scrollToPosition(0)
            setupTargetButton(item.post)

            if (item.post.hasMedia()) {
                val count = item.post.medias?.size ?: 0
                pagerIndicator.setPages(count)
                overlayIndicator.setPages(count)
            } else {
                pagerIndicator.setPages(0)
                overlayIndicator.setPages(0)
            }
        }

        // This runs even for the same post: a selected item activates page 0 in the adapter, and
        // -1 deselects.
        adapter?.setSelected(if (selected) 0 else -1)
    }

    /**
     * Replaces the post without touching the adapter, indicators or texts. contentItem is updated
     * only if one is bound.
     */
    fun updatePost(post: Post) {
        postVideo = post
        contentItem = contentItem?.copy(post = post)
    }

    // region - Setters
    fun setAvatarImage(avatarImagePath: String?) {
        // Loading a new avatar also ends any story loading state.
        storyAvatarUrl = avatarImagePath
        avatarComponent.loadImage(avatarImagePath)
        setStoryLoading(false)
    }

    fun setStoryRing(hasStory: Boolean, unseen: Boolean) {
        // The unseen flag is inverted to a seen flag. When neither value changes, the method
        // returns early and no redraw happens.
        val seen = !unseen
        if (this.hasStory == hasStory && storySeen == seen) return
        this.hasStory = hasStory
        this.storySeen = seen
        // Hiding the ring also drops the loading state.
        if (!hasStory) storyLoading = false
        invalidate()
    }

    fun setStoryLoading(on: Boolean) {
        if (storyLoading == on) return
        storyLoading = on
        invalidate()
    }

    /**
     * A null or empty author id is reported as null.
     */
    fun currentStoryAuthorId(): String? {
        val id = postVideo?.user?.id
        return if (id.isNullOrEmpty()) null else id
    }

    /**
     * With avatarRadius 40 and density 2 (gap 4, stroke 4), the ring is centred at radius 40 + 4 +
     * 2 = 46.
     */
    private fun storyRingRadius(): Float =
        avatarRadius + storyRingGapPx + storyRingStrokePx / 2f

    private fun openStoryFromAvatar() {
        val authorId = currentStoryAuthorId() ?: return
        getLocationOnScreen(tmpLocation)
        // The bounds are in screen coordinates. A view at (0, 100) with avatar centre (56, 1500)
        // and radius 40 gives the rect 16, 1560, 96, 1640.
        val left = (tmpLocation[0] + avatarCenterX - avatarRadius).toInt()
        val top = (tmpLocation[1] + avatarCenterY - avatarRadius).toInt()
        val bounds = Rect(left, top, left + avatarRadius * 2, top + avatarRadius * 2)
        onReelsViewCallback?.onStoryAvatarTap(authorId, storyAvatarUrl, bounds)
    }

    fun setTitleTxt(title: String) {
        // Equal text returns early, so no relayout is marked.
        if (titleText.getText() == title) return
        titleText.setText(title)
        markDirty()
    }

    fun setTitleBadge(icon: Drawable?) {
        // The badge is compared by identity, so only a different Drawable instance marks the
        // layout dirty.
        if (icon === lastBadgeDrawable) return
        lastBadgeDrawable = icon
        titleText.setEndDrawable(icon, titleBadgeSize, titleBadgePadding)
        markDirty()
    }

    /**
     * This only marks the layout dirty; the relayout waits for the next invalidate().
     */
    private fun setLikeCount(count: String) {
        if (likeCountTxt.getText() == count) return
        likeCountTxt.setText(count)
        markDirty()
    }

    /**
     * The comment, share and collection setters also call invalidate(), so their relayout is
     * requested at once.
     */
    fun setCommentCount(count: String) {
        if (commentCountTxt.getText() == count) return
        commentCountTxt.setText(count)
        markDirty()
        invalidate()
    }

    fun setShareCount(count: String) {
        if (shareCountTxt.getText() == count) return
        shareCountTxt.setText(count)
        markDirty()
        invalidate()
    }

    fun setDescriptionText(description: String?) {
        if (descriptionText.rawText() == description) return
        descriptionText.setText(description)
        // Like the title setter, this does not invalidate on its own.
        markDirty()
    }

    fun setAiGenerated(visible: Boolean) {
        if (aiGeneratedVisible == visible) return
        aiGeneratedVisible = visible
        markDirty()
    }

    /**
     * setFollow() redraws at once, which also applies the dirty flag. setFollowVisible(), as used
     * by clear(), only marks the layout dirty.
     */
    fun setFollow(visible: Boolean) {
        setFollowVisible(visible)
        invalidate()
    }

    fun setFollowVisible(visible: Boolean) {
        if (followButtonVisible == visible) return
        followButtonVisible = visible
        markDirty()
    }

    /**
     * Sets the icon's checked state, then updates the count text.
     */
    fun setLike(isLiked: Boolean, count: String) {
        likeIcon?.setChecked(isLiked)
        setLikeCount(count)
    }

    /**
     * Writes the Like icon's current on-screen rect into [out] (in view coords,
     * offset to global by adding the view's `getLocationOnScreen`). Returns
     * true if the icon has measured bounds.
     */
    private fun likeIconScreenRect(out: Rect): Boolean {
        val icon = likeIcon ?: return false
        icon.getBounds(out)
        if (out.isEmpty) return false
        // Converts the rect from view coordinates to screen coordinates by adding this view's
        // screen offset.
        getLocationOnScreen(tmpLocation)
        out.offset(tmpLocation[0], tmpLocation[1])
        return true
    }

    fun setSuperLikeCount(count: String) {
        // "" and "0" both show the default text, and "12" is shown as is.
        val text = if (count.isEmpty() || count == "0") superLikeDefaultText else count
        if (superLikeCountTxt.getText() == text) return
        superLikeCountTxt.setText(text)
        markDirty()
    }

    fun setCollectionCount(count: String) {
        if (collectionCountTxt.getText() == count) return
        collectionCountTxt.setText(count)
        markDirty()
        invalidate()
    }

    /**
     * Only the icon's checked state changes; no layout is marked.
     */
    fun setBookmark(isSaved: Boolean) {
        bookmarkIcon?.setChecked(isSaved)
    }

    fun updateSelection(selected: Boolean) {
        isSelected = selected
        // Selection resumes at the dot indicator's current page rather than page 0, and -1
        // deselects.
        adapter?.setSelected(if (selected) pagerIndicator.getCurrentPage() else -1)
        if (selected) {
            overlayIndicator.show()
            scheduleShowTarget()
        } else {
            // A pending target-button show is dropped when the item loses selection.
            targetButton.cancelPending(this)
        }
    }

    private fun setupTargetButton(post: Post) {
        // Clearing first keeps the previous post's button from lingering.
        targetButton.clear(this)
        if (post.hasTarget()) {
            // The !! is reached only after hasTarget(). An action code with no matching
            // AdTargetType gives a null label.
            val type = AdTargetType.fromId(post.target!!.action.code)
            targetButton.setText(type?.let { context.getString(it.labelRes) })
        } else {
            targetButton.setText(null)
        }
    }

    private fun scheduleShowTarget() {
        val p = postVideo ?: return
        if (!p.hasTarget()) return
        // Nothing is scheduled for a post without a target. The show request carries the post id
        // and the first media's thumbnail URL.
        targetButton.scheduleShow(this, p.id, p.medias?.firstOrNull()?.getThumbnailUrl())
    }

    /**
     * Returns the view to an empty state. The individual setters mark the layout dirty only for
     * values that change, so the final markDirty() and requestLayout() force a relayout either
     * way.
     */
    fun clear() {
        contentItem = null
        postVideo = null
        position = -1
        isSelected = false

        // The carousel is emptied and deselected before the texts are reset.
        adapter?.setData(emptyList<Media>())
        adapter?.setSelected(-1)
        recyclerView?.scrollToPosition(0)

        setTitleTxt(EMPTY)
        setTitleBadge(null)
        setAvatarImage(null)
        setFollowVisible(false)
        setLikeCount(EMPTY)
        setCommentCount(EMPTY)
        setShareCount(EMPTY)
        setSuperLikeCount(EMPTY)
        setDescriptionText(null)
        setAiGenerated(false)
        targetButton.clear(this)

        // Page tracking restarts at 0 for the next bound post.
        lastDominantPage = 0
        pagerIndicator.setPages(0)
        overlayIndicator.setPages(0)

        markDirty()
        requestLayout()
    }

    fun setOnReelsViewClickListener(onReelsViewCallback: OnReelsViewCallback?) {
        this.onReelsViewCallback = onReelsViewCallback
    }
    // endregion

    // region - Scrolling & Lifecycle
    private fun markDirty() {
        // Only sets the flag; the layout is requested by the next invalidate().
        layoutDirty = true
    }

    private fun findSnapPosition(): Int {
        // Returns 0 when there is no snap view, for example when the carousel is empty.
        val snapView = helper.findSnapView(layoutManager) ?: return 0
        return layoutManager.getPosition(snapView)
    }

    /**
     * A dirty flag triggers one requestLayout() and is then cleared, so repeated invalidate()
     * calls cause at most one layout per change.
     */
    override fun invalidate() {
        if (layoutDirty) {
            requestLayout()
            layoutDirty = false
        }
        super.invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the removal in onDetachedFromWindow(), so a reattached view has exactly one
        // listener.
        recyclerView?.addOnScrollListener(onScrollListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        recyclerView?.removeOnScrollListener(onScrollListener)
        // Animations and pending target shows are stopped so nothing runs on a detached view, and
        // the avatar component is recycled.
        descriptionText.cancelAnimation()
        likeIcon?.cancelAnimation()
        bookmarkIcon?.cancelAnimation()
        overlayIndicator.cancelAnimation()
        targetButton.cancelPending(this)
        avatarComponent.recycle()
    }
    // endregion

    // region - Callbacks
    override fun onLike() {
        // Nothing happens when no content item is bound.
        val item = contentItem ?: return
        // Only a post that isn't liked yet gets liked; the bounce plays either way.
        if (likeIcon?.isChecked() != true) onReelsViewCallback?.onLikePressed(item)
        likeIcon?.startBounce()
    }

    override fun onLikeAnimation(globalX: Float, globalY: Float, rotation: Float, bounds: Rect) {
        // Forwards the position, rotation and bounds from the carousel unchanged.
        onReelsViewCallback?.onLikeAnimation(globalX, globalY, rotation, bounds)
    }

    override fun onPlayingDelta(deltaMs: Long, contentDurationMs: Long?) {
        // Playback events are dropped when no post is bound, and otherwise forwarded with the
        // bound post.
        val source = postVideo ?: return
        onReelsViewCallback?.onPostPlayingDelta(source, deltaMs, contentDurationMs)
    }
    override fun onLooped() { onReelsViewCallback?.onPostLooped(postVideo ?: return) }
    override fun onFirstFrame() { onReelsViewCallback?.onPostFirstFrame(postVideo ?: return) }
    override fun onPlaybackFailed() { onReelsViewCallback?.onPostPlaybackFailed(postVideo ?: return) }
    override fun onBuffering(active: Boolean) { onReelsViewCallback?.onPostBuffering(postVideo ?: return, active) }

    // ExpandableText callbacks
    override fun onLinkClicked(url: String) { onReelsViewCallback?.onLinkClicked(url) }
    /**
     * Expansion changes go through the invalidate() override, so a pending dirty flag also
     * triggers a relayout.
     */
    override fun onExpandChanged(expanded: Boolean) { invalidate() }
    override fun onInvalidateNeeded() { invalidate() }
    /**
     * During an animation only a redraw is needed, because dispatchDraw() repositions the block;
     * otherwise a full layout runs.
     */
    override fun onRequestLayout() { if (isDescriptionAnimating) super.invalidate() else requestLayout() }
    override fun onAnimationStarted() { isDescriptionAnimating = true }
    /**
     * Once the animation ends, a final layout settles the positions.
     */
    override fun onAnimationFinished() { isDescriptionAnimating = false; requestLayout() }
    // endregion

    companion object {
        private const val TAG = "ReelsItemView"
        private const val EMPTY = ""
        private const val END_OF_LINE = "..."
        /**
         * The typefaces are created once and shared by all instances.
         */
        private val typeFaceMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        private val typeFaceRegular = Typeface.create("sans-serif", Typeface.NORMAL)
    }
}
