/*
 * Binds one full-screen reels post to a `ReelsItemView`, which does the actual rendering. The
 * constructor hands the click callback, the shared view pool, the player pool and the request
 * manager to that view once. `bind` then fills the header, counters and media, or clears the view
 * when there is nothing to show. `bindState` applies partial updates that a content comparator
 * signals as bit flags. The story ring, story loading and selection calls are passed straight
 * through to the view.
 */
package org.elvefen.reels.view.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import org.elvefen.content_base.adapter.ContentComparator
import org.elvefen.content_base.displayCollectionCount
import org.elvefen.content_base.displayCommentCount
import org.elvefen.content_base.displayLikeCount
import org.elvefen.content_base.displayShareCount
import org.elvefen.content_base.displaySuperLikeCount
import org.elvefen.content_base.shouldShowFollowButton
import org.elvefen.domain.model.ContentItem
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.reels.view.components.ReelsItemView
import org.elvefen.reels.view.interfaces.OnReelsViewCallback
import org.elvefen.stories_v2.state.StoryRingState
import org.elvefen.utils.ContextUtils

class ReelsItemViewHolder(
    itemView: View,
    reelsViewClick: OnReelsViewCallback,
    sharedViewPool: RecyclerView.RecycledViewPool,
    requestManager: RequestManager,
    playerPool: VideoPlayerPool,
    private val isMain: Boolean = false,
) : ReelsViewHolder(itemView) {

    /**
     * Always the holder's own itemView, narrowed to `ReelsItemView` in init.
     */
    private var reelsItem: ReelsItemView

    init {
        // The holder works only with a `ReelsItemView` root. Any other view fails at construction
        // time.
        if (itemView !is ReelsItemView) {
            throw IllegalArgumentException("Invalid view type $itemView")
        }
        reelsItem = itemView
        reelsItem.setOnReelsViewClickListener(reelsViewClick)
        reelsItem.setSharedViewPool(sharedViewPool)
        reelsItem.setPlayerPool(playerPool)
        reelsItem.setRequestManager(requestManager)
    }

    override fun bind(item: ContentItem?, position: Int, selected: Boolean) {
        val post = item?.post
        // A missing item, missing post or post without media falls through to `clear`, so a
        // recycled view never shows stale content.
        if (post != null && post.hasMedia()) {
            reelsItem.setTitleTxt(post.userName())
            reelsItem.setTitleBadge(with(ContextUtils) { reelsItem.context.getUserBadge(post.user?.membershipTypes) })
            reelsItem.setAvatarImage(post.user?.avatar)
            reelsItem.setFollowVisible(post.shouldShowFollowButton())
            reelsItem.setDescriptionText(post.description)
            reelsItem.setBookmark(post.saved)
            reelsItem.setCollectionCount(post.displayCollectionCount())
            reelsItem.setCommentCount(post.displayCommentCount())
            reelsItem.setShareCount(post.displayShareCount())
            reelsItem.setLike(post.isLiked, post.displayLikeCount())
            reelsItem.setSuperLikeCount(post.displaySuperLikeCount())
            reelsItem.setAiGenerated(post.hasAiBadge)

            // Media is bound after the header and counters and receives the position and selection
            // state. The early return skips the clear below.
            reelsItem.setReels(item, position, selected)
            return
        }
        reelsItem.clear()
    }

    /**
     * Each bit in `flags` marks one changed part, and several bits can be set at once. Example:
     * flags 0x11 refreshes the like state and the comment count only.
     */
    fun bindState(payload: ContentComparator.StatePayload) {
        val post = payload.post
        val flags = payload.flags

        // The stored post is replaced before any field is redrawn, whatever the flags say.
        reelsItem.updatePost(post)

        // Only update the dynamic parts that changed
        if (flags and 1 != 0) {
            reelsItem.setLike(post.isLiked, post.displayLikeCount())
        }
        if (flags and 2 != 0) {
            reelsItem.setBookmark(post.saved)
            reelsItem.setCollectionCount(post.displayCollectionCount())
        }
        if (flags and 4 != 0) {
            // Partial updates call `setFollow`, while a full bind calls `setFollowVisible`.
            reelsItem.setFollow(post.shouldShowFollowButton())
        }
        if (flags and 8 != 0) {
            reelsItem.setDescriptionText(post.description)
        }
        if (flags and 0x10 != 0) {
            reelsItem.setCommentCount(post.displayCommentCount())
        }
        if (flags and 0x20 != 0) {
            reelsItem.setSuperLikeCount(post.displaySuperLikeCount())
        }
        if (flags and 0x40 != 0) {
            reelsItem.setShareCount(post.displayShareCount())
        }
    }

    fun bindStoryRing(ring: StoryRingState?) {
        // A null ring state is shown as no story and not unseen.
        reelsItem.setStoryRing(hasStory = ring?.hasStory == true, unseen = ring?.unseen == true)
    }

    fun storyAuthorId(): String? = reelsItem.currentStoryAuthorId()

    fun setStoryLoading(on: Boolean) = reelsItem.setStoryLoading(on)


    fun updateSelection(selected: Boolean) = reelsItem.updateSelection(selected)
}
