/*
 * Draws one feed post on its own canvas and hosts a single child RecyclerView that pages through
 * the post's media. The init block reads styled attributes into lightweight drawing components.
 * setPlayerPool must be called before setRequestManager, which builds the media adapter, and
 * setPost then binds data. Setters that change content call markDirty(), and the overridden
 * invalidate() turns the next redraw into a layout request. onMeasure places every drawn component
 * and sizes the carousel, onLayout places the carousel and indicators, and onDraw/dispatchDraw
 * paint them. A touch that lifts within touch slop of where it went down is routed through tap()
 * to OnPostViewCallback.
 */
package org.elvefen.posts_v2.view.components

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
import kotlin.math.max
import kotlin.math.min

import org.elvefen.content_base.ads.AdTargetType
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.preload_photo
import org.elvefen.domain.model.getThumbnailUrl
import org.elvefen.media.adapter.MediaAdapter
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.media.view.carousel.MediaPagerIndicator
import org.elvefen.media.view.carousel.MediaPagerOverlayIndicator
import org.elvefen.media.view.components.AdInfoRow
import org.elvefen.media.view.components.AvatarDrawComponent
import org.elvefen.media.view.components.DrawableButton
import org.elvefen.media.view.components.ExpandableText
import org.elvefen.media.view.components.ExpandableTextLinkCallback
import org.elvefen.media.view.components.GradientOverlay
import org.elvefen.media.view.components.LineText
import org.elvefen.media.view.components.TargetButton
import org.elvefen.media.view.components.ViewClickableIcon
import org.elvefen.posts_v2.view.holders.PostMediaViewHolderFactory
import org.elvefen.posts_v2.view.interfaces.OnPostViewCallback
import org.elvefen.posts_v2.view.interfaces.PostCarouselListener
import org.elvefen.stories_v2.ring.StoryRingPainter
import org.thoughtcrime.securesms.R

/**
 * As PostCarouselListener it relays media, playback and like events from the carousel to
 * OnPostViewCallback. As ExpandableTextLinkCallback it reacts to description link taps and to the
 * description's expand animation.
 */
class PostItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr, defStyleRes),
    PostCarouselListener,
    ExpandableTextLinkCallback {

    /**
     * Adopted from the first child in onFinishInflate only if that child is a RecyclerView. While
     * it stays null, every carousel call below is a no-op.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Created once, in setRequestManager; later calls keep this instance.
     */
    private var adapter: MediaAdapter<PostCarouselListener>? = null
    private var playerPool: VideoPlayerPool? = null
    private var requestManager: RequestManager? = null

    /**
     * Counters are drawn directly, not as child views. Their positions come from positionActionBar
     * and their widths from breakTexts.
     */
    private val likeCountTxt = LineText()
    private val superLikeCountTxt = LineText()
    private val commentCountTxt = LineText()
    private val shareCountTxt = LineText()
    private val viewedCountTxt = LineText()
    private val dateTxt = LineText()

    private val titleText = LineText()

    /**
     * Drawn over the bottom of the media in dispatchDraw and clipped to the media rectangle.
     */
    private val targetButton = TargetButton()
    private val adInfoRow = AdInfoRow()
    private val descriptionText = ExpandableText(this)

    private val followButton = DrawableButton()

    /**
     * Placeholder styles, replaced in setupFollowButton; applyOverlayMode swaps between the two.
     */
    private var normalButtonStyle = DrawableButton.Style(0, 0, 0, 0f, 0f, 0f, 0f)
    private var overlayButtonStyle = DrawableButton.Style(0, 0, 0, 0f, 0f, 0f, 0f)

    private var avatarRadius = 0
    private val avatarComponent = AvatarDrawComponent()
    private val storyRing = StoryRingPainter()
    /**
     * The 2dp stroke and 2dp gap are converted to pixels with the screen density; at density 3
     * each becomes 6px.
     */
    private val storyRingStrokePx = 2f * resources.displayMetrics.density
    private val storyRingGapPx = 2f * resources.displayMetrics.density
    private var hasStory = false
    private var storySeen = false
    private var storyLoading = false
    private var storyAvatarUrl: String? = null

    /**
     * Top y of the carousel, computed in layoutComponents; 0 in overlay mode, where the header is
     * drawn over the media.
     */
    private var childTop = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastDownX = 0f
    private var lastDownY = 0f
    /**
     * True only between an ACTION_DOWN and the ACTION_UP or ACTION_CANCEL that follows it, so a
     * stray UP is never treated as a tap.
     */
    private var hasLastDown = false
    /**
     * Set by markDirty and consumed by invalidate(), which turns the first invalidate after a
     * change into requestLayout.
     */
    private var layoutDirty = true
    /**
     * Total height from the last full pass minus the description height; -1 means no valid cache
     * and forces a full measure.
     */
    private var cachedBaseHeight = -1
    /**
     * Description top from the last full pass, reused while the description animates.
     */
    private var cachedDescriptionY = 0f
    /**
     * Set and cleared by the description's animation callbacks; enables the fast path in
     * measureViewSize.
     */
    private var isDescriptionAnimating = false
    private var isOverlayMode = false

    /**
     * Compared by identity in setTitleBadge, so re-setting the same Drawable instance is ignored.
     */
    private var lastBadgeDrawable: Drawable? = null

    private var followButtonVisible = true

    /**
     * Width divided by height of the media area. Used by calculateMediaHeight, and by setPost to
     * choose overlay mode.
     */
    private var mediaRatio: Float = 1f

    private var post: Post? = null
    private var contentItem: ContentItem? = null
    private var position: Int = RecyclerView.NO_POSITION
    private var onPostViewCallback: OnPostViewCallback? = null
    private var isSelected = false

    private val pagerIndicator = MediaPagerIndicator()
    private val overlayIndicator = MediaPagerOverlayIndicator()

    /**
     * Avatar, title and badge area; set in positionHeader and hit-tested in both touch handlers.
     */
    private val headerTouchRect = Rect()
    /**
     * Reused buffer for getLocationOnScreen, so screen-rect lookups don't allocate.
     */
    private val tmpLocation = IntArray(2)
    private val headerGradient = GradientOverlay(
        GradientOverlay.Direction.TOP_TO_BOTTOM,
    )
    /**
     * Cap on media height, set at the end of init to 75% of the screen height.
     */
    private var maxMediaHeight = 0

    private var iconSize = 0
    private var titleBadgeSize = 0
    private var titleBadgePadding = 0
    /**
     * These hide View's own padding properties; they come from the PostItemView styleable and
     * drive every internal offset, not the View's padding.
     */
    private var paddingStart = 0
    private var paddingEnd = 0
    private var paddingTop = 0
    private var paddingBottom = 0
    private var innerHorizontalPadding = 0
    private var innerVerticalPadding = 0
    private var textSize = 0
    private var targetButtonPadding = 0

    private var likeIcon: ViewClickableIcon? = null
    private var commentIcon: ViewClickableIcon? = null
    private var shareIcon: ViewClickableIcon? = null
    private var superLikeIcon: ViewClickableIcon? = null
    private var moreIcon: ViewClickableIcon? = null

    private var normalTitleColor = 0
    private var normalAvatarSrcColor = 0
    private var normalMoreBtnColor = 0

    init {
        // A ViewGroup skips onDraw by default; the whole post except the media is painted there.
        setWillNotDraw(false)
        try {
            context.obtainStyledAttributes(
                attrs,
                R.styleable.PostItemView,
                defStyleAttr,
                defStyleRes,
            ).also { typeArray ->
                readDimensions(typeArray)
                // setupComponents, setupIcons and setupFollowButton use the dimensions just read.
                // setupFollowButton falls back to normalTitleColor, which setupComponents sets, so
                // this order must stay.
                setupComponents(typeArray)
                setupIcons(typeArray)
                setupFollowButton(typeArray)
                setupIndicators(typeArray)

                // Sample content shown only in the layout editor preview.
                if (isInEditMode) {
                    applyPreviewData(typeArray)
                }
                typeArray.recycle()
            }
        } catch (e: Exception) {
            // On failure the view still constructs, with every dimension and color left at 0.
            Log.e(TAG, "Failed to read attributes", e)
        }
        // For example, a 2400px-tall screen gives a cap of 1800px.
        maxMediaHeight = (context.resources.displayMetrics.heightPixels * 0.75f).toInt()
    }

    /**
     * A missing attribute leaves its value at 0.
     */
    private fun readDimensions(ta: TypedArray) = with(ta) {
        iconSize = getDimensionPixelSize(R.styleable.PostItemView_iconSize, 0)
        titleBadgeSize = getDimensionPixelSize(R.styleable.PostItemView_titleBadgeSize, 0)
        titleBadgePadding = getDimensionPixelSize(R.styleable.PostItemView_titleBadgePadding, 0)
        paddingStart = getDimensionPixelSize(R.styleable.PostItemView_paddingStart, 0)
        paddingEnd = getDimensionPixelSize(R.styleable.PostItemView_paddingEnd, 0)
        paddingTop = getDimensionPixelSize(R.styleable.PostItemView_paddingTop, 0)
        paddingBottom = getDimensionPixelSize(R.styleable.PostItemView_paddingBottom, 0)
        innerHorizontalPadding = getDimensionPixelSize(R.styleable.PostItemView_innerHorizontalPadding, 0)
        innerVerticalPadding = getDimensionPixelSize(R.styleable.PostItemView_innerVerticalPadding, 0)
        targetButtonPadding = getDimensionPixelSize(R.styleable.PostItemView_targetButtonPadding, 0)
        avatarRadius = getDimensionPixelSize(R.styleable.PostItemView_avatarRadius, 0)
        textSize = getDimensionPixelSize(R.styleable.PostItemView_android_textSize, 0)
    }

    private fun setupComponents(ta: TypedArray) = with(ta) {

        normalAvatarSrcColor =
            getColor(R.styleable.PostItemView_avatarSrcColor, Color.BLACK)
        avatarComponent.setRadius(avatarRadius)
        avatarComponent.setFallbackDrawable(getDrawable(R.styleable.PostItemView_avatarSrc))
        avatarComponent.setFallbackTint(normalAvatarSrcColor)
        // Avatar image changes redraw the view through the overridden invalidate().
        avatarComponent.setOnChangedListener { invalidate() }

        storyRing.configure(
            strokePx = storyRingStrokePx,
            brandTop = ContextCompat.getColor(context, R.color.story_tray_brand_top),
            brandBot = ContextCompat.getColor(context, R.color.story_tray_brand_bot),
            seenColor = ContextCompat.getColor(context, R.color.story_tray_seen_ring),
        )

        normalTitleColor =
            getColor(R.styleable.PostItemView_android_textColor, Color.BLACK)
        titleText.setColor(normalTitleColor)
        titleText.setTextSize(textSize)
        titleText.setTextFont(typeFaceMedium)
        // The counters share the title's color, size and medium font, and get innerVerticalPadding
        // as vertical touch padding.
        listOf(likeCountTxt, commentCountTxt, shareCountTxt, viewedCountTxt, superLikeCountTxt).forEach {
            it.setColor(normalTitleColor)
            it.setTextSize(textSize)
            it.setTextFont(typeFaceMedium)
            it.setTouchPaddingV(innerVerticalPadding)
        }
        targetButton.configure(
            textSize = textSize,
            font = typeFaceRegular,
            paddingH = paddingStart,
            paddingV = targetButtonPadding,
            endIcon = getDrawable(R.styleable.PostItemView_targetButtonEndIcon),
            endIconSize = textSize,
        ) { invalidate() }

        // One icon size and padding serve both the info icon and the hide pill.
        val targetIconSize = getDimensionPixelSize(R.styleable.PostItemView_targetIconsSize, 0)
        val targetPadding = getDimensionPixelSize(R.styleable.PostItemView_targetInfoPadding, 0)
        adInfoRow.configure(
            infoDrawable = getDrawable(R.styleable.PostItemView_targetInfoIcon),
            infoIconSize = targetIconSize,
            infoBgPadding = targetPadding,
            pillDrawable = getDrawable(R.styleable.PostItemView_targetHideIcon),
            pillIconSize = targetIconSize,
            pillPadding = innerHorizontalPadding / 2,
            pillIconGap = targetPadding,
            pillText = getString(R.styleable.PostItemView_targetHideText).orEmpty(),
            textSize = getDimensionPixelSize(R.styleable.PostItemView_dateTextSize, 0),
            textFont = typeFaceRegular,
            textColor = Color.WHITE,
            bgColor = ContextCompat.getColor(context, R.color.targeting_post_info_background),
            gap = targetPadding,
        )
        // Measured once here, since its text and icons are fixed at setup.
        adInfoRow.measure()
        // The row reads the target button's slide progress and vertical offset, so it moves
        // together with the button.
        adInfoRow.setAnimationProvider({ targetButton.slideProgress }, { targetButton.animOffsetY })

        dateTxt.setColor(normalTitleColor)
        dateTxt.setTextSize(getDimensionPixelSize(R.styleable.PostItemView_dateTextSize, 0))
        dateTxt.setTextFont(typeFaceRegular)

        // maxCollapsedLines falls back to 0 when the attribute is absent.
        descriptionText.configure(
            textSize = textSize.toFloat(),
            textColor = normalTitleColor,
            linkColor = getColor(R.styleable.PostItemView_descriptionLinkColor, Color.BLACK),
            moreText = getString(R.styleable.PostItemView_descriptionMoreText).orEmpty(),
            moreColor = getColor(R.styleable.PostItemView_descriptionMoreColor, Color.BLACK),
            maxCollapsedLines = getInt(R.styleable.PostItemView_descriptionMaxLine, 0),
            typeFace = typeFaceRegular,
        )
    }

    private fun setupIcons(ta: TypedArray) = with(ta) {
        normalMoreBtnColor = getColor(R.styleable.PostItemView_moreIconColor, Color.BLACK)

        // Half the inner gap is given to each side of neighbouring icons as touch padding.
        val sideMargin = innerHorizontalPadding / 2

        // touchPadding is Rect(left, top, right, bottom). The like icon's left side reaches out by
        // paddingStart to the view edge.
        likeIcon = ViewClickableIcon(
            drawable = getDrawable(R.styleable.PostItemView_likeIcon),
            checkedDrawable = getDrawable(R.styleable.PostItemView_likeCheckedIcon),
            color = getColor(R.styleable.PostItemView_likeColor, Color.BLACK),
            colorChecked = getColor(R.styleable.PostItemView_likeCheckedColor, Color.BLACK),
            iconSize = iconSize,
            touchPadding = Rect(paddingStart, innerVerticalPadding, sideMargin, innerVerticalPadding),
            animateOnToggle = true,
        ) { invalidate() }

        commentIcon = ViewClickableIcon(
            drawable = getDrawable(R.styleable.PostItemView_commentIcon),
            color = getColor(R.styleable.PostItemView_commentColor, Color.BLACK),
            iconSize = iconSize,
            touchPadding = Rect(sideMargin, innerVerticalPadding, sideMargin, innerVerticalPadding),
        )

        shareIcon = ViewClickableIcon(
            drawable = getDrawable(R.styleable.PostItemView_shareIcon),
            color = getColor(R.styleable.PostItemView_shareColor, Color.BLACK),
            iconSize = iconSize,
            touchPadding = Rect(sideMargin, innerVerticalPadding, 0, innerVerticalPadding),
        )

        // Loaded by resource id through AppCompatResources. When the attribute is absent the id is
        // 0 and the drawable is null. No tint colors are passed.
        superLikeIcon = ViewClickableIcon(
            drawable = getResourceId(R.styleable.PostItemView_superLikeIcon, 0)
                .takeIf { it != 0 }
                ?.let { resId -> AppCompatResources.getDrawable(context, resId) },
            iconSize = iconSize,
            touchPadding = Rect(sideMargin, innerVerticalPadding, paddingEnd, innerVerticalPadding),
        )

        // The right touch padding of paddingEnd carries the hit area to the view's right edge.
        moreIcon = ViewClickableIcon(
            drawable = getDrawable(R.styleable.PostItemView_moreIcon),
            color = normalMoreBtnColor,
            iconSize = iconSize,
            touchPadding = Rect(sideMargin, innerVerticalPadding, paddingEnd, innerVerticalPadding),
        )
    }

    private fun setupFollowButton(ta: TypedArray) = with(ta) {
        val buttonText = getString(R.styleable.PostItemView_followBtn_text)
        // This local shadows the field; the follow text falls back to the general textSize in
        // pixels.
        val textSize = getDimension(R.styleable.PostItemView_followBtn_textSize, textSize.toFloat())
        val corner = getDimension(R.styleable.PostItemView_followBtn_cornerRadius, 0f)
        val paddingH = getDimension(R.styleable.PostItemView_followBtn_paddingH, 0f)
        val paddingV = getDimension(R.styleable.PostItemView_followBtn_paddingV, 0f)

        // The normal text color falls back to normalTitleColor, so setupComponents must have run.
        normalButtonStyle = DrawableButton.Style(
            textColor = getColor(R.styleable.PostItemView_followBtn_textColor, normalTitleColor),
            bgColor = getColor(
                R.styleable.PostItemView_followBtn_background,
                ContextCompat.getColor(context, R.color.signal_light_colorPrimary),
            ),
            borderColor = getColor(R.styleable.PostItemView_followBtn_borderColor, 0),
            borderWidth = getDimension(R.styleable.PostItemView_followBtn_borderWidth, 0f),
            cornerRadius = corner,
            paddingH = paddingH,
            paddingV = paddingV,
        )
        // The overlay style has a transparent background (0) and defaults to a white 2px border,
        // so it reads over media.
        overlayButtonStyle = DrawableButton.Style(
            textColor = getColor(R.styleable.PostItemView_followBtn_overlayTextColor, Color.WHITE),
            bgColor = 0,
            borderColor = getColor(R.styleable.PostItemView_followBtn_overlayBorderColor, Color.WHITE),
            borderWidth = getDimension(R.styleable.PostItemView_followBtn_overlayBorderWidth, 2f),
            cornerRadius = corner,
            paddingH = paddingH,
            paddingV = paddingV,
        )
        followButton.setText(buttonText.orEmpty())
        followButton.setTextSize(textSize)
        // Starts in the normal style; applyOverlayMode switches styles later.
        followButton.applyStyle(normalButtonStyle)
    }

    private fun setupIndicators(ta: TypedArray) = with(ta) {
        pagerIndicator.configure(
            primarySize = getDimensionPixelSize(R.styleable.PostItemView_pagerActiveSize, 0),
            secondarySize = getDimensionPixelSize(R.styleable.PostItemView_pagerSize, 0),
            smallSize = getDimensionPixelSize(R.styleable.PostItemView_pagerSmallSize, 0),
            spacing = getDimensionPixelSize(R.styleable.PostItemView_pagerSpacing, 0),
            primaryColor = getColor(R.styleable.PostItemView_pagerPrimaryColor, Color.BLACK),
            secondaryColor = getColor(R.styleable.PostItemView_pagerSecondaryColor, Color.BLACK),
        )
        overlayIndicator.configure(
            textSize = getDimensionPixelSize(R.styleable.PostItemView_pagerOverlayTextSize, 0),
            bgColor = getColor(R.styleable.PostItemView_pagerOverlayColor, Color.BLACK),
            textColor = getColor(R.styleable.PostItemView_pagerOverlayTextColor, Color.BLACK),
            paddingH = getDimensionPixelSize(R.styleable.PostItemView_pagerOverlayPaddingH, 0),
            paddingV = getDimensionPixelSize(R.styleable.PostItemView_pagerOverlayPaddingV, 0),
            cornerRadius = getDimension(R.styleable.PostItemView_pagerOverlayRadius, 0f),
            margin = getDimensionPixelSize(R.styleable.PostItemView_pagerOverlayMargin, 0),
            showDelay = getInt(R.styleable.PostItemView_pagerOverlayShowDelay, 0),
            fadeDuration = getInt(R.styleable.PostItemView_pagerOverlayFadeDuration, 0),
        )
        // super.invalidate() bypasses the override, so indicator redraws never turn into a layout
        // request even when layoutDirty is set.
        pagerIndicator.setOnChangedListener { super.invalidate() }
        overlayIndicator.setInvalidateCallback { super.invalidate() }
    }

    /**
     * Fills the editor preview with attribute text and fixed values: 6 pages with page 2 current.
     */
    private fun applyPreviewData(ta: TypedArray) = with(ta) {
        getString(R.styleable.PostItemView_title) ?.let(::setTitleTxt)
        getString(R.styleable.PostItemView_description) ?.let(::setDescription)
        getDrawable(R.styleable.PostItemView_titleBadge) ?.let(::setTitleBadge)
        getString(R.styleable.PostItemView_likeCount) ?.let(::setLikeCount)
        getString(R.styleable.PostItemView_commentCount) ?.let(::setCommentCount)
        getString(R.styleable.PostItemView_shareCount) ?.let(::setShareCount)
        setViewedCount("190")
        setDate("24h")
        pagerIndicator.setPages(6)
        pagerIndicator.setCurrentPage(2)
        overlayIndicator.setPages(6)
        overlayIndicator.setCurrentPage(2)
    }

    /**
     * On ACTION_DOWN this claims the gesture before the carousel child sees it when the press
     * starts on the target button or ad row (both drawn over the media). In overlay mode it does
     * the same for header items drawn over the media. The rest of the gesture then reaches
     * onTouchEvent and tap().
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            if (targetButton.isPressed(event)) return true
            if (adInfoRow.isPressed(event)) return true
            if (isOverlayMode) {
                if (headerTouchRect.contains(event.x.toInt(), event.y.toInt())) return true
                if (moreIcon?.isPressed(event) == true) return true
                if (followButtonVisible && followButton.isPressed(event)) return true
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning true on ACTION_DOWN makes this view receive the rest of the gesture.
        if (event == null) return super.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastDownX = event.x
                lastDownY = event.y
                hasLastDown = true
                descriptionText.onTouchDown(event.x, event.y)
                return true
            }

            MotionEvent.ACTION_UP -> {
                // The description gets the first chance at the UP, for link and "more" taps.
                if (descriptionText.onTouchUp(event.x, event.y)) {
                    hasLastDown = false
                    return true
                }
                // A tap means the finger moved less than touchSlop on both axes. With slop 24 and
                // a down at (100,200), an up at (110,215) is a tap; an up at (130,200) is not.
                if (hasLastDown &&
                    abs(lastDownX - event.x) < touchSlop &&
                    abs(lastDownY - event.y) < touchSlop
                ) {
                    hasLastDown = false
                    return tap(event)
                }
                hasLastDown = false
            }

            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture must not later produce a tap.
                hasLastDown = false
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * The first hit wins. Target button and ad row come first, and the header rectangle comes
     * last, so a story avatar tap opens the story rather than the profile. Returns false when no
     * post is bound.
     */
    private fun tap(event: MotionEvent): Boolean {
        val post = post ?: return false
        val contentItem = contentItem ?: return false

        if (targetButton.isPressed(event)) {
            onPostViewCallback?.onTargetPressed(post)
            return true
        }
        if (adInfoRow.isPressed(event)) {
            when {
                // A press inside the row that hits neither part is still consumed.
                adInfoRow.hitInfo(event) -> onPostViewCallback?.onTargetInfoPressed()
                adInfoRow.hitHide(event) -> onPostViewCallback?.onTargetHidePressed()
            }
            return true
        }
        if (likeCountTxt.isPressed(event)) {
            onPostViewCallback?.onLikeCountPressed(post)
            return true
        }
        if (likeIcon?.isPressed(event) == true) {
            val anchorRect = Rect()
            // Checked: a tap simply toggles the like off. Unchecked: the reaction picker is
            // requested at the like icon, falling back to a plain like if the icon has no bounds.
            if (likeIcon?.isChecked() == true) {
                onPostViewCallback?.onLikePressed(contentItem)
            } else if (likeIconScreenRect(anchorRect)) {
                onPostViewCallback?.onReactionRequested(contentItem, anchorRect)
            } else {
                onPostViewCallback?.onLikePressed(contentItem)
            }
            return true
        }
        if (commentIcon?.isPressed(event) == true) {
            onPostViewCallback?.onCommentPressed(contentItem)
            return true
        }
        if (commentCountTxt.isPressed(event)) {
            onPostViewCallback?.onCommentPressed(contentItem)
            return true
        }
        if (shareIcon?.isPressed(event) == true) {
            onPostViewCallback?.onSharePressed(post)
            return true
        }
        if (shareCountTxt.isPressed(event)) {
            onPostViewCallback?.onSharePressed(post)
            return true
        }
        if (superLikeIcon?.isPressed(event) == true) {
            onPostViewCallback?.onSuperLikePressed(post)
            return true
        }
        if (superLikeCountTxt.isPressed(event)) {
            onPostViewCallback?.onSuperLikePressed(post)
            return true
        }
        if (moreIcon?.isPressed(event) == true) {
            onPostViewCallback?.onMoreBtnPressed(post)
            return true
        }
        if (followButtonVisible && followButton.isPressed(event)) {
            // The tap is consumed even when post.user is null.
            post.user ?.also { onPostViewCallback?.onFollowPressed(it) }
            return true
        }
        if (hasStory && isAvatarPressed(event)) {
            openStoryFromAvatar()
            return true
        }
        if (headerTouchRect.contains(event.x.toInt(), event.y.toInt())) {
            onPostViewCallback?.onUserProfilePressed(post.user, post.isSelf)
            return true
        }
        return false
    }

    /**
     * Only the first child is laid out, at the childTop and measured height fixed in onMeasure.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount > 0) {
            val carousel = getChildAt(0)
            val mediaEnd = childTop.toInt() + carousel.measuredHeight
            carousel.layout(0, childTop.toInt(), width, mediaEnd)

            // The pager dots are centered horizontally just below the media.
            pagerIndicator.setPosition(
                (width - pagerIndicator.getWidth()) / 2f,
                mediaEnd + innerVerticalPadding.toFloat(),
            )
            // In overlay mode the counter sits below the header. For example, paddingTop 16,
            // radius 20 and padding 8 give y=64. Otherwise it sits at the media top.
            val overlayY = if (isOverlayMode) {
                (paddingTop + avatarRadius * 2 + innerVerticalPadding).toFloat()
            } else {
                childTop
            }
            // Anchored at the right edge (x = width).
            overlayIndicator.setPosition(width.toFloat(), overlayY)
        }
    }

    /**
     * Has no effect if no RecyclerView child was adopted.
     */
    fun setSharedViewPool(pool: RecyclerView.RecycledViewPool) {
        recyclerView ?.setRecycledViewPool(pool)
    }

    fun setPlayerPool(pool: VideoPlayerPool) {
        playerPool = pool
    }

    /**
     * Avatar and target button always get the new manager, but an existing adapter keeps the one
     * it was built with.
     */
    fun setRequestManager(requestManager: RequestManager) {
        this.requestManager = requestManager
        avatarComponent.setRequestManager(requestManager)
        targetButton.setRequestManager(requestManager)
        if (adapter != null) return

        // error() throws IllegalStateException when setPlayerPool was not called first.
        val pool = playerPool
            ?: error("setPlayerPool() must be called before setRequestManager()")
        adapter = MediaAdapter(
            this,
            PostMediaViewHolderFactory(),
            requestManager,
            pool,
        )
        recyclerView ?.setAdapter(adapter)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Only the first child is adopted, only if it is a RecyclerView, and only once.
        if (childCount > 0) {
            (getChildAt(0) as? RecyclerView) ?.let { rv ->
                if (recyclerView == null) {
                    recyclerView = rv
                    rv.setHasFixedSize(true)
                    // Caches one off-screen page and disables item animations, so page swaps are
                    // not animated.
                    rv.setItemViewCacheSize(1)
                    rv.setItemAnimator(null)
                    layoutManager.initialPrefetchItemCount = 1
                    rv.setLayoutManager(layoutManager)
                    // The fling listener is cleared before the PagerSnapHelper attaches, because
                    // SnapHelper refuses to attach while another fling listener is set. The helper
                    // gives page-by-page snapping.
                    rv.onFlingListener = null
                    rv.isNestedScrollingEnabled = false
                    helper.attachToRecyclerView(rv)
                    // Lets horizontal swipes page the carousel instead of the parent list taking
                    // them.
                    rv.addOnItemTouchListener(carouselTouchListener)
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is always the spec size, whatever the mode.
        val specWidth = MeasureSpec.getSize(widthMeasureSpec)
        val specHeight = MeasureSpec.getSize(heightMeasureSpec)

        val wrappedHeight = measureViewSize(specWidth)
        buildOverlayGradient()
        // AT_MOST caps the content height, EXACTLY takes the spec, and any other mode uses the
        // content height.
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.AT_MOST -> min(wrappedHeight, specHeight)
            MeasureSpec.EXACTLY -> specHeight
            else -> wrappedHeight
        }
        setMeasuredDimension(specWidth, height)
    }

    /**
     * Fast path while the description animates: header, media and action bar keep their last
     * positions, and only the description and date move. Height is the cached base plus the
     * current description height, e.g. 900 + 120 = 1020.
     */
    private fun measureViewSize(viewWidth: Int): Int {
        if (isDescriptionAnimating && cachedBaseHeight >= 0) {
            val descriptionHeight = descriptionText.getHeight()
            descriptionText.setPosition(paddingStart.toFloat(), cachedDescriptionY)

            val descriptionEnd = cachedDescriptionY + descriptionHeight
            val dateY = descriptionEnd + innerVerticalPadding
            dateTxt.setPosition(paddingStart.toFloat(), dateY - dateTxt.getAscent())

            return cachedBaseHeight + descriptionHeight
        }

        // Full pass: media height first, then text measurement, then placement top to bottom.
        val mediaHeight = calculateMediaHeight(viewWidth)
        measureComponents(viewWidth)
        val totalHeight = layoutComponents(viewWidth, mediaHeight)

        return totalHeight
    }

    private fun measureComponents(viewWidth: Int) {
        // The follow button is measured before breakTexts, which subtracts its width from the
        // title width.
        avatarComponent.measure()
        followButton.measure()

        breakTexts(viewWidth)
    }

    /**
     * Walks down the post, accumulating currentY, and returns the total height.
     */
    private fun layoutComponents(viewWidth: Int, mediaHeight: Int): Int {
        positionHeader(viewWidth)

        var currentY: Int
        if (isOverlayMode) {
            // In overlay mode the media starts at the top and the header is drawn over it.
            childTop = 0f
            currentY = childTop.toInt() + mediaHeight + innerVerticalPadding
        } else {
            val textHeight = (titleText.getDescent() - titleText.getAscent()).toInt()
            // The title is centered on the avatar's center, so the header is the taller of the
            // avatar diameter and radius plus half the text height. For example, radius 20 and
            // text 30 give max(40, 35) = 40.
            val headerHeight = max(avatarRadius * 2, avatarRadius + textHeight / 2)
            childTop = (paddingTop + headerHeight + innerVerticalPadding).toFloat()

            currentY = childTop.toInt() + mediaHeight + innerVerticalPadding
        }

        // The target button's top is the media bottom. The ad row sits above it by the button's
        // full height, the row height and one padding. Both are clipped to the media in
        // dispatchDraw.
        if (targetButton.isNotEmpty()) {
            val targetButtonTop = childTop.toInt() + mediaHeight
            targetButton.layout(viewWidth, targetButtonTop)
            val rowY = targetButtonTop - targetButton.getFullHeight() - adInfoRow.rowHeight - innerVerticalPadding
            adInfoRow.setPosition(paddingStart.toFloat(), rowY.toFloat())
        }
        // The action bar occupies iconSize of height starting at currentY.
        positionActionBar(viewWidth, currentY)

        currentY += iconSize
        if (viewedCountTxt.isNotEmpty()) {
            currentY += innerVerticalPadding
            viewedCountTxt.setPosition(
                paddingStart.toFloat(),
                currentY - viewedCountTxt.getAscent(),
            )
            // The views line is added only when it has text.
            currentY += viewedCountTxt.getLineHeight()
        }

        currentY += innerVerticalPadding
        // Saved for the fast path in measureViewSize.
        cachedDescriptionY = currentY.toFloat()
        descriptionText.setPosition(paddingStart.toFloat(), cachedDescriptionY)

        currentY += descriptionText.getHeight() + innerVerticalPadding
        dateTxt.setPosition(paddingStart.toFloat(), currentY - dateTxt.getAscent())
        currentY += dateTxt.getLineHeight() + paddingBottom

        // The carousel gets the exact width and media height.
        measureChild(viewWidth, mediaHeight)

        // For example, total 1000 with a 100px description caches 900.
        cachedBaseHeight = currentY - descriptionText.getHeight()
        return currentY
    }

    private fun breakTexts(viewWidth: Int) {
        // availableWidth is the content width inside the start and end paddings.
        val availableWidth = viewWidth - paddingStart - paddingEnd
        val followButtonWidth = if (followButtonVisible) {
            innerHorizontalPadding + followButton.width().toInt()
        } else { 0 }
        // The title gets what is left after the avatar diameter, gaps, more icon and follow
        // button. For example, 1080 − 48 − 24 − 80 − 48 − 72 − (24 + 200) = 584. Overflow ends
        // with "...".
        val titleTextMaxWidth = viewWidth - paddingStart - innerHorizontalPadding - avatarRadius * 2 - paddingEnd - iconSize - followButtonWidth

        titleText.breakText(titleTextMaxWidth, END_OF_LINE)
        descriptionText.breakText(availableWidth)

        // Counters split the space left after four icons and two gaps, clamped at 0. For example,
        // (984 − 288 − 48) / 2 = 324. They are cut with no end marker.
        val counterWidth = (availableWidth - iconSize * 4 - innerHorizontalPadding * 2) / 2
        likeCountTxt.breakText(counterWidth.coerceAtLeast(0), EMPTY)
        commentCountTxt.breakText(counterWidth.coerceAtLeast(0), EMPTY)
        shareCountTxt.breakText(counterWidth.coerceAtLeast(0), EMPTY)
        superLikeCountTxt.breakText(counterWidth.coerceAtLeast(0), EMPTY)
        viewedCountTxt.breakText(availableWidth, EMPTY)
        dateTxt.breakText(availableWidth, EMPTY)
    }

    /**
     * A non-positive ratio gives square media. Otherwise width / ratio is clamped between a third
     * of the width and maxMediaHeight. At width 1080, ratio 0.5 gives 2160, which is capped to
     * 1800 on a 2400px screen; ratio 4 gives 270, raised to 360.
     */
    private fun calculateMediaHeight(viewWidth: Int) =
        if (mediaRatio <= 0f) {
            viewWidth
        } else {
            val computed = (viewWidth / mediaRatio).toInt()
            val minHeight = viewWidth / 3
            computed.coerceIn(
                minimumValue = minHeight,
                maximumValue = maxMediaHeight,
            )
        }

    private fun positionHeader(viewWidth: Int) {
        val titleCenterY = (paddingTop + avatarRadius).toFloat()
        val titleStartX = (paddingStart + innerHorizontalPadding + avatarRadius * 2).toFloat()
        titleText.setPosition(
            x = titleStartX,
            y = titleCenterY - (titleText.getAscent() + titleText.getDescent()) / 2f,
        )

        // The more icon is right-aligned, and the follow button sits one inner gap to its left.
        val iconLeft = (viewWidth - iconSize - paddingEnd).toFloat()
        moreIcon?.setPosition(iconLeft, (titleCenterY - iconSize / 2))
        if (followButtonVisible) {
            followButton.setPosition(
                x = iconLeft - innerHorizontalPadding - followButton.width(),
                y = titleCenterY - (followButton.height() / 2f),
            )
        }

        // The touch rectangle runs from the avatar's left edge to the end of the badge and is one
        // avatar diameter tall.
        val headerWidth = titleStartX + titleText.width + titleBadgePadding + titleBadgeSize
        headerTouchRect.set(paddingStart, paddingTop, headerWidth.toInt(), paddingTop + avatarRadius * 2)
    }

    private fun positionActionBar(viewWidth: Int, topLine: Int) {
        val lineBase = topLine.toFloat()
        val lineCenterY = lineBase + (iconSize / 2f)
        // Every counter uses likeCountTxt's metrics to center its text on the icon row; all
        // counters share one size and font.
        val counterCenterY = lineCenterY - (likeCountTxt.getAscent() + likeCountTxt.getDescent()) / 2f
        val innerLeftPadding = innerHorizontalPadding / 2
        val iconNextX = innerHorizontalPadding.toFloat()

        // Like, comment and share flow left to right. Each icon is followed by its counter if that
        // counter is non-empty, and the next icon starts one inner gap after.
        var iconLeft = paddingStart.toFloat()
        likeIcon ?.setPosition(iconLeft, lineBase)
        var labelLeft = iconLeft + iconSize
        if (likeCountTxt.isNotEmpty()) {
            labelLeft += innerLeftPadding
            likeCountTxt.setPosition(labelLeft, counterCenterY)
            labelLeft += likeCountTxt.width
        }

        iconLeft = labelLeft + iconNextX
        commentIcon?.setPosition(iconLeft, lineBase)
        labelLeft = iconLeft + iconSize
        if (commentCountTxt.isNotEmpty()) {
            labelLeft += innerLeftPadding
            commentCountTxt.setPosition(labelLeft, counterCenterY)
            labelLeft += commentCountTxt.width
        }

        iconLeft = labelLeft + iconNextX
        shareIcon ?.setPosition(iconLeft, lineBase)
        labelLeft = iconLeft + iconSize
        if (shareCountTxt.isNotEmpty()) {
            labelLeft += innerLeftPadding
            shareCountTxt.setPosition(labelLeft, counterCenterY)
        }

        // The super-like group is right-aligned, so a non-empty counter pushes the icon left by
        // the counter width plus half a gap.
        val counterWidth = if (superLikeCountTxt.isNotEmpty()) {
            innerLeftPadding + superLikeCountTxt.width
        } else { 0f }
        val superIconLeft = viewWidth - paddingEnd - iconSize - counterWidth
        superLikeIcon ?.setPosition(superIconLeft, lineBase)
        if (superLikeCountTxt.isNotEmpty()) {
            superLikeCountTxt.setPosition(superIconLeft + iconSize + innerLeftPadding, counterCenterY)
        }
    }

    private fun measureChild(viewWidth: Int, mediaHeight: Int) {
        if (childCount > 0) {
            val widthSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY)
            val heightSpec = MeasureSpec.makeMeasureSpec(mediaHeight, MeasureSpec.EXACTLY)
            getChildAt(0).measure(widthSpec, heightSpec)
        }
    }

    /**
     * Clearing cachedBaseHeight disables the animation fast path until the next full pass.
     */
    private fun markDirty() {
        layoutDirty = true
        cachedBaseHeight = -1
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The scroll listener is registered only while attached.
        recyclerView ?.addOnScrollListener(onScrollListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        recyclerView ?.removeOnScrollListener(onScrollListener)
        // Detaching cancels the pending target reveal and running animations, and releases the
        // avatar image.
        targetButton.cancelPending(this)
        descriptionText.cancelAnimation()
        likeIcon?.cancelAnimation()
        overlayIndicator.cancelAnimation()
        avatarComponent.recycle()
    }

    /**
     * When the id matches the bound post, only the item, position and selection are refreshed.
     * Overlay mode, target button, media data, scroll and indicators are left as they are.
     */
    fun setPost(item: ContentItem, position: Int, selected: Boolean) {
        val post = item.post
        val isSamePost = this.post?.id == post.id

        this.contentItem = item
        this.post = post
        this.position = position
        isSelected = selected

        if (!isSamePost) {
            val hasPhoto = post.medias?.any { it.isImage() } == true
            // mediaRatio is read as it stands, so setMediaRatio must come first to affect this. A
            // 0.5625 ratio with only non-image media turns on overlay mode.
            val overlayMode = mediaRatio < 1f && !hasPhoto
            applyOverlayMode(overlayMode)

            setupTargetButton(post)

            adapter?.setData(post.medias)
            markDirty()
            // A new post always starts on its first page.
            recyclerView?.scrollToPosition(0)

            if (post.hasMedia()) {
                val pageCount = post.medias?.size ?: 0
                pagerIndicator.setPages(pageCount)
                overlayIndicator.setPages(pageCount)
            } else {
                pagerIndicator.setPages(0)
                overlayIndicator.setPages(0)
            }
        }

        // A new post is selected on page 0; re-binding the same post keeps the indicator's current
        // page, as updateSelection() does.
        val selectedPage = if (isSamePost) pagerIndicator.getCurrentPage() else 0
        adapter?.setSelected(if (selected) selectedPage else RecyclerView.NO_POSITION)
    }

    fun updatePost(post: Post) {
        this.post = post
        // Keeps the item's other fields. Stays null when no item is bound. Neither this line nor
        // the one above dirties the layout or redraws.
        this.contentItem = this.contentItem?.copy(post = post)
    }

    private fun applyOverlayMode(overlay: Boolean) {
        // Returns early when the mode is unchanged, so layout is not dirtied needlessly.
        if (this.isOverlayMode == overlay) return
        this.isOverlayMode = overlay
        // Header elements turn white in overlay mode, where they are drawn over the media.
        titleText.setColor(if (overlay) Color.WHITE else normalTitleColor)
        followButton.applyStyle(if (overlay) overlayButtonStyle else normalButtonStyle)
        moreIcon ?.setTint(if (overlay) Color.WHITE else normalMoreBtnColor)
        avatarComponent.setFallbackTint(if (overlay) Color.WHITE else normalAvatarSrcColor)
        markDirty()
    }

    fun setAvatarImage(avatarImagePath: String?) {
        // The URL is also passed along when a story is opened from the avatar, and any loading
        // spinner is cleared.
        storyAvatarUrl = avatarImagePath
        avatarComponent.loadImage(avatarImagePath)
        setStoryLoading(false)
    }

    fun setStoryRing(hasStory: Boolean, unseen: Boolean) {
        // The parameter is inverted into storySeen. Removing the story also clears loading without
        // a second invalidate.
        val seen = !unseen
        if (this.hasStory == hasStory && storySeen == seen) return
        this.hasStory = hasStory
        this.storySeen = seen
        if (!hasStory) storyLoading = false
        invalidate()
    }

    fun setStoryLoading(on: Boolean) {
        if (storyLoading == on) return
        storyLoading = on
        invalidate()
    }

    /**
     * Null when there is no post or user, or when the user id is null or empty.
     */
    fun currentStoryAuthorId(): String? =
        post?.user ?.id ?.takeIf { it.isNotEmpty() }

    private fun avatarStoryCx(): Float = (paddingStart + avatarRadius).toFloat()
    private fun avatarStoryCy(): Float = (paddingTop + avatarRadius).toFloat()
    /**
     * The stroke is centered a gap plus half a stroke outside the avatar. For example, radius 40,
     * gap 6 and stroke 6 give 49.
     */
    private fun storyRingRadius(): Float = avatarRadius + storyRingGapPx + storyRingStrokePx / 2f

    /**
     * Hit-tests the avatar circle only, not the ring, by comparing squared distances.
     */
    private fun isAvatarPressed(e: MotionEvent): Boolean {
        val dx = e.x - avatarStoryCx()
        val dy = e.y - avatarStoryCy()
        val r = avatarRadius.toFloat()
        return dx * dx + dy * dy <= r * r
    }

    private fun openStoryFromAvatar() {
        val userId = currentStoryAuthorId() ?: return
        // The avatar's screen rectangle is passed as the source of the story transition.
        getLocationOnScreen(tmpLocation)
        val left = tmpLocation[0] + paddingStart
        val top = tmpLocation[1] + paddingTop
        val sourceRect = Rect(left, top, left + avatarRadius * 2, top + avatarRadius * 2)
        onPostViewCallback ?.onStoryAvatarTap(userId, storyAvatarUrl, sourceRect)
    }

    fun setTitleTxt(title: String) {
        // Equal text returns early. Like setTitleBadge, this only dirties the layout; nothing here
        // redraws.
        if (titleText.getText() == title) return
        titleText.setText(title)
        markDirty()
    }

    fun setTitleBadge(icon: Drawable?) {
        if (icon === lastBadgeDrawable) return
        lastBadgeDrawable = icon
        titleText.setEndDrawable(
            drawable = icon,
            sizePx = titleBadgeSize,
            gapPx = titleBadgePadding,
        )
        markDirty()
    }

    private fun setLikeCount(count: String) {
        // Unlike setCommentCount, this does not call invalidate, so the new text is laid out only
        // when something later redraws or requests layout.
        if (likeCountTxt.getText() == count) return
        likeCountTxt.setText(count)
        markDirty()
    }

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

    fun setSuperLikeCount(count: String) {
        if (superLikeCountTxt.getText() == count) return
        superLikeCountTxt.setText(count)
        markDirty()
        invalidate()
    }

    /**
     * An empty count clears the line, which also removes its row from the layout. Otherwise the
     * text is the views label, a colon and the count.
     */
    fun setViewedCount(count: String) {
        if (count.isEmpty()) {
            if (viewedCountTxt.getText().isEmpty()) return
            viewedCountTxt.setText("")
            markDirty()
        } else {
            val value = "${context.getString(R.string.views)}: $count"
            if (viewedCountTxt.getText() == value) return
            viewedCountTxt.setText(value)
            markDirty()
        }
    }

    fun setDate(date: String) {
        if (dateTxt.getText() == date) return
        dateTxt.setText(date)
        markDirty()
    }

    fun setDescription(description: String?) {
        // Compared against the raw text, so re-setting the same description doesn't re-measure it.
        if (descriptionText.rawText() == description) return
        descriptionText.setText(description)
        markDirty()
    }

    /**
     * Unlike setFollowVisible, this also invalidates, which becomes a layout request when
     * something changed.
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

    fun setMediaRatio(ratio: Float) {
        // Exact float equality, so only an identical ratio is skipped.
        if (mediaRatio == ratio) return
        mediaRatio = ratio
        markDirty()
    }

    private fun setupTargetButton(post: Post) {
        // Cleared first so a previous post's button never carries over. The label is null when the
        // post has no target or its action code maps to no AdTargetType. The !! relies on
        // hasTarget() implying a target.
        targetButton.clear(this)
        val label = if (post.hasTarget()) {
            AdTargetType.fromId(post.target!!.action.code)
                ?.let { context.getString(it.labelRes) }
        } else {
            null
        }
        targetButton.setText(label)
    }

    /**
     * Schedules the target button reveal for the bound post. The preview is the first media's
     * thumbnail for an image, or preload_photo otherwise.
     */
    private fun scheduleShowTarget() {
        val post = this.post ?: return
        if (!post.hasTarget()) return
        val first = post.medias?.firstOrNull()
        val previewUrl = first?.let {
            if (it.isImage()) it.getThumbnailUrl() else it.preload_photo
        }
        targetButton.scheduleShow(this, post.id, previewUrl)
    }

    /**
     * Resets to an empty state through the regular setters, then forces a full measure with
     * markDirty and requestLayout.
     */
    fun clear() {
        contentItem = null
        post = null
        position = RecyclerView.NO_POSITION
        isSelected = false
        adapter?.setData(emptyList())
        adapter ?.setSelected(RecyclerView.NO_POSITION)
        recyclerView ?.scrollToPosition(0)
        setTitleTxt("")
        setTitleBadge(null)
        setAvatarImage(null)
        setFollowVisible(false)
        setMediaRatio(1f)
        applyOverlayMode(false)
        setLikeCount("")
        setCommentCount("")
        setShareCount("")
        setViewedCount("")
        setDescription(null)
        setDate("")
        targetButton.clear(this)
        // Reset so the first scroll of the next post shows the overlay counter.
        lastDominantPage = 0
        pagerIndicator.setPages(0)
        overlayIndicator.setPages(0)
        markDirty()
        requestLayout()
    }

    fun updateSelection(selected: Boolean) {
        isSelected = selected
        // The selected page follows the indicator's current page.
        adapter?.setSelected(if (selected) pagerIndicator.getCurrentPage() else RecyclerView.NO_POSITION)
        // Selecting shows the overlay counter and schedules the target reveal; deselecting cancels
        // a pending reveal.
        if (selected) {
            overlayIndicator.show()
            scheduleShowTarget()
        } else {
            targetButton.cancelPending(this)
        }
    }

    fun setLike(isLiked: Boolean, count: String) {
        likeIcon ?.setChecked(isLiked)
        setLikeCount(count)
    }

    /**
     * Screen-space bounds of the like icon, used to anchor the reaction picker.
     * Returns false if there is no like icon or it has no bounds yet.
     */
    private fun likeIconScreenRect(out: Rect): Boolean {
        val like = likeIcon ?: return false
        // The bounds are relative to this view, so they are shifted by the view's screen position.
        like.getBounds(out)
        if (out.isEmpty) return false
        getLocationOnScreen(tmpLocation)
        out.offset(tmpLocation[0], tmpLocation[1])
        return true
    }

    /**
     * Declared after the init block, so these are initialized only once the constructor finishes.
     * onFinishInflate and the scroll listener are the first to use them.
     */
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private val helper: SnapHelper = PagerSnapHelper()
    /**
     * The page the overlay counter last showed, so it is updated and shown again only when the
     * dominant page changes.
     */
    private var lastDominantPage = 0

    private fun findSnapPosition(): Int {
        // Falls back to page 0 when no view is snapped.
        val snapView = helper.findSnapView(layoutManager) ?: return 0
        return layoutManager.getPosition(snapView)
    }

    fun setOnPostViewClickListener(onPostViewCallback: OnPostViewCallback?) {
        this.onPostViewCallback = onPostViewCallback
    }

    /**
     * With more than one page, a mostly horizontal move beyond touch slop asks the parents to stop
     * intercepting, so the feed doesn't steal the swipe. For example, dx 40, dy 10 and slop 24
     * lock it. The lock is released on UP or CANCEL, and returning false leaves every event to the
     * RecyclerView.
     */
    private val carouselTouchListener = object : RecyclerView.SimpleOnItemTouchListener() {
        private var startX = 0f
        private var startY = 0f

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            if ((adapter?.itemCount ?: 0) <= 1) return false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = e.x
                    startY = e.y
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = abs(e.x - startX)
                    val dy = abs(e.y - startY)
                    if (dx > dy && dx > touchSlop) {
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    rv.parent?.requestDisallowInterceptTouchEvent(false)
                }
            }
            return false
        }
    }

    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Ignores non-horizontal updates and single-page posts.
            if (dx == 0) return
            if ((adapter?.itemCount ?: 0) <= 1) return
            val lm = layoutManager
            val leftPos = lm.findFirstVisibleItemPosition()
            if (leftPos == RecyclerView.NO_POSITION) return
            val leftView = lm.findViewByPosition(leftPos) ?: return
            // Clamped to at least 1 to avoid dividing by zero on an unmeasured page.
            val leftWidth = leftView.width.coerceAtLeast(1)
            // The share of the first visible page scrolled off the left. For example, width 1080
            // at left −400 gives about 0.37. The dot indicator gets it clamped below 1.
            val fraction = (-leftView.left).toFloat() / leftWidth
            pagerIndicator.setScrollState(leftPos, fraction.coerceIn(0f, 0.99f))

            // The next page becomes dominant once more than half of the current page has scrolled
            // off.
            val dominant = if (fraction > 0.5f) leftPos + 1 else leftPos
            if (dominant != lastDominantPage) {
                lastDominantPage = dominant
                overlayIndicator.setCurrentPage(dominant)
                overlayIndicator.show()
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // On settling, the snapped page becomes current on both indicators. The adapter's
            // selection moves with it only while this post is selected.
            if (newState != RecyclerView.SCROLL_STATE_IDLE) return
            if ((adapter?.itemCount ?: 0) <= 1) return
            val snapped = findSnapPosition()
            lastDominantPage = snapped
            pagerIndicator.setCurrentPage(snapped)
            overlayIndicator.setCurrentPage(snapped)
            if (isSelected) adapter?.setSelected(snapped)
            invalidate()
        }
    }

    /**
     * After markDirty, the first invalidate becomes requestLayout and clears the flag; later calls
     * are plain redraws. Component callbacks route through here.
     */
    override fun invalidate() {
        if (layoutDirty) {
            requestLayout()
            layoutDirty = false
        } else {
            super.invalidate()
        }
    }

    /**
     * In normal mode the header is drawn from onDraw. In overlay mode it is drawn from
     * dispatchDraw over the media.
     */
    private fun drawHeader(canvas: Canvas) {
        avatarComponent.draw(canvas, paddingStart.toFloat(), paddingTop.toFloat())
        if (hasStory) {
            val transitionActive = storyRing.draw(
                canvas = canvas,
                cx = avatarStoryCx(),
                cy = avatarStoryCy(),
                radiusPx = storyRingRadius(),
                seenFraction = if (storySeen) 1f else 0f,
                loading = storyLoading,
            )
            // Keeps redrawing on animation frames while the ring reports an active transition.
            if (transitionActive) postInvalidateOnAnimation()
        }
        titleText.draw(canvas)
        if (followButtonVisible) followButton.draw(canvas)
        moreIcon ?.draw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        // These draw before the children, into the areas outside the carousel.
        super.onDraw(canvas)
        if (!isOverlayMode) drawHeader(canvas)
        likeIcon ?.draw(canvas)
        shareIcon ?.draw(canvas)
        superLikeIcon ?.draw(canvas)
        commentIcon ?.draw(canvas)
        descriptionText.draw(canvas)
        likeCountTxt.draw(canvas)
        commentCountTxt.draw(canvas)
        shareCountTxt.draw(canvas)
        superLikeCountTxt.draw(canvas)
        viewedCountTxt.draw(canvas)
        dateTxt.draw(canvas)
        pagerIndicator.draw(canvas)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Drawn after the children, so the target button, ad row, overlay counter and overlay
        // header appear on top of the media.
        super.dispatchDraw(canvas)
        if (targetButton.isNotEmpty()) {
            // Recomputed from the current width, and the clip hides any part of the target button
            // or ad row that slides outside the media.
            val mediaHeight = calculateMediaHeight(width)
            val mediaBottom = childTop.toInt() + mediaHeight
            canvas.save()
            canvas.clipRect(0, childTop.toInt(), width, mediaBottom)
            adInfoRow.draw(canvas)
            targetButton.draw(canvas)
            canvas.restore()
        }
        overlayIndicator.draw(canvas)
        if (isOverlayMode) {
            headerGradient.draw(canvas)
            drawHeader(canvas)
        }
    }

    private fun buildOverlayGradient() {
        // The gradient spans twice the header height so it fades out below the header. For
        // example, 16 + 80 + 8 = 104 gives 208.
        val headerBottomY = paddingTop + avatarRadius * 2 + innerVerticalPadding
        val height = headerBottomY * 2
        headerGradient.update(measuredWidth, 0f, height.toFloat())
    }

    /**
     * Carousel events are forwarded as they are. The playback events below are dropped when no
     * post is bound.
     */
    override fun onVideoItemPressed() {
        onPostViewCallback ?.onVideoItemPressed()
    }

    override fun onMuteToggled() {
        onPostViewCallback ?.onMuteToggled()
    }

    override fun openReels() {
        onPostViewCallback ?.openReels()
    }

    override fun openOtherReels() {
        onPostViewCallback ?.openOtherReels()
    }

    /**
     * Requires both a shown label and a target on the bound post.
     */
    override fun hasTargetButton(): Boolean = targetButton.isNotEmpty() && post ?.hasTarget() == true

    override fun getTargetButtonFullHeight(): Int = targetButton.getFullHeight()

    /**
     * Only adds a like, never removes one, and bounces the icon either way. Does nothing when no
     * item is bound.
     */
    override fun onLike() {
        val contentItem = contentItem ?: return
        if (likeIcon ?.isChecked() != true) {
            onPostViewCallback ?.onLikePressed(contentItem)
        }
        likeIcon ?.startBounce()
    }

    override fun onLikeAnimation(globalX: Float, globalY: Float, rotation: Float, bounds: Rect) {
        onPostViewCallback ?.onLikeAnimation(globalX, globalY, rotation, bounds)
    }

    override fun onPlayingDelta(deltaMs: Long, contentDurationMs: Long?) {
        val post = post ?: return
        onPostViewCallback ?.onPostPlayingDelta(post, deltaMs, contentDurationMs)
    }

    override fun onLooped() {
        val post = post ?: return
        onPostViewCallback ?.onPostLooped(post)
    }

    override fun onFirstFrame() {
        val post = post ?: return
        onPostViewCallback ?.onPostFirstFrame(post)
    }

    override fun onPlaybackFailed() {
        val post = post ?: return
        onPostViewCallback ?.onPostPlaybackFailed(post)
    }

    override fun onBuffering(active: Boolean) {
        val post = post ?: return
        onPostViewCallback ?.onPostBuffering(post, active)
    }

    override fun onLinkClicked(url: String) {
        onPostViewCallback ?.onLinkClicked(url)
    }

    override fun onExpandChanged(expanded: Boolean) {
        invalidate()
    }

    override fun onInvalidateNeeded() {
        invalidate()
    }

    override fun onRequestLayout() {
        requestLayout()
    }

    /**
     * Turns on the measuring fast path for the length of the animation.
     */
    override fun onAnimationStarted() {
        isDescriptionAnimating = true
    }

    override fun onAnimationFinished() {
        isDescriptionAnimating = false
        // Dropping the cache forces a full pass on the requested layout, so the final height is
        // computed exactly.
        cachedBaseHeight = -1
        requestLayout()
    }

    companion object {
        private const val TAG = "PostItemView"
        private const val END_OF_LINE = "..."
        private const val EMPTY = ""

        /**
         * Typefaces are created once and shared by all instances. END_OF_LINE ends truncated
         * titles; EMPTY cuts counters with no marker.
         */
        private val typeFaceMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        private val typeFaceRegular = Typeface.create("sans-serif", Typeface.NORMAL)
    }
}
