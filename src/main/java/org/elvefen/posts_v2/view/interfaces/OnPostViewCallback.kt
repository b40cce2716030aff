/*
 * Declares the events a post view reports to its host, grouped into playback, likes and reactions,
 * card header and footer, reels, follows, links, prefetch and story-avatar taps. Most events pass
 * along the Post or ContentItem they concern.
 */
package org.elvefen.posts_v2.view.interfaces

import android.graphics.Rect
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.Profile

interface OnPostViewCallback {
    // Media playback
    fun onPostBuffering(post: Post, active: Boolean)
    fun onPostPlaybackFailed(post: Post)
    /**
     * Unlike the other playback events, this takes a ContentItem and its adapter position rather
     * than a Post.
     */
    fun onPostVisible(item: ContentItem, position: Int)
    fun onPostInvisible(post: Post)
    fun onPostFirstFrame(post: Post)
    fun onPostLooped(post: Post)
    /**
     * contentDurationMs is nullable, so implementers must handle an unknown duration.
     */
    fun onPostPlayingDelta(post: Post, deltaMs: Long, contentDurationMs: Long?)
    fun onMuteToggled()
    fun onVideoItemPressed()

    // Like / Reaction
    fun onLikePressed(item: ContentItem)
    fun onReactionRequested(item: ContentItem, anchorScreenRect: Rect)
    fun onLikeAnimation(globalX: Float, globalY: Float, rotation: Float, bounds: Rect)
    fun onLikeCountPressed(data: Post)

    // Card header + footer
    fun onUserProfilePressed(user: Profile?, self: Boolean)
    fun onMoreBtnPressed(post: Post)
    fun onTargetPressed(data: Post)
    fun onTargetHidePressed()
    fun onTargetInfoPressed()
    fun onSharePressed(post: Post)
    fun onCommentPressed(item: ContentItem)
    fun onCancelDownloadPressed()

    // Reels
    fun openReels()
    fun openOtherReels()

    fun onAdultContentRejected()

    // Followers
    fun onFollowPressed(author: Profile)

    fun onLinkClicked(url: String)

    fun onSuperLikePressed(data: Post)

    /**
     * peek returns a Post or null for an Int position, so implementers must handle null results.
     */
    fun onPrefetchNeeded(peek: (Int) -> Post?, count: Int, centerPosition: Int)

    // Fired when the user taps a story avatar on a post.
    fun onStoryAvatarTap(authorId: String, avatarUrl: String?, avatarScreenRect: Rect)
}
