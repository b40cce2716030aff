/*
 * Declares the contract through which reel views report to their host: taps on post controls, the
 * like animation, prefetch and reaction requests, visibility changes and playback events such as
 * progress, loops, buffering, failure and first frame. The interface only declares methods, so
 * when and in what order they fire is up to the callers.
 */
package org.elvefen.reels.view.interfaces

import android.graphics.Rect
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.Profile

interface OnReelsViewCallback {
    fun onCommentPressed(item: ContentItem)
    /**
     * The position is passed as global X and Y plus a rotation and a bounds Rect, not as a view.
     */
    fun onLikeAnimation(globalX: Float, globalY: Float, rotation: Float, bounds: Rect)
    fun onLikePressed(item: ContentItem)
    fun onTargetPressed(data: Post)
    fun onSuperLikePressed(data: Post)
    fun onMoreBtnPressed(post: Post)
    /**
     * user may be null; self is passed alongside it as a separate flag.
     */
    fun onUserProfilePressed(user: Profile?, self: Boolean)
    fun onSharePressed(post: Post)
    fun onFollowPressed(author: Profile)
    fun onBookmarkPressed(data: Post)
    fun onAdultContentRejected()

    /** Lets the host prefetch posts around [centerPosition], read through [peek]. */
    fun onPrefetchNeeded(peek: (Int) -> Post?, count: Int, centerPosition: Int)

    fun onStoryAvatarTap(authorId: String, avatarUrl: String?, avatarScreenRect: Rect)

    /** Requests the reaction selector anchored at [anchorScreenRect]. */
    fun onReactionRequested(item: ContentItem, anchorScreenRect: Rect)

    fun onPostVisible(item: ContentItem, position: Int)

    fun onPostInvisible(post: Post)

    /**
     * contentDurationMs may be null, so implementations must not assume a known length.
     */
    fun onPostPlayingDelta(post: Post, deltaMs: Long, contentDurationMs: Long?)

    fun onPostLooped(post: Post)

    fun onPostBuffering(post: Post, active: Boolean)

    fun onPostPlaybackFailed(post: Post)

    fun onCancelDownloadPressed()

    fun onLinkClicked(url: String)

    fun onPostFirstFrame(post: Post)
}
