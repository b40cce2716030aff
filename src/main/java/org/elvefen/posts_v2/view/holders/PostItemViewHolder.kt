/*
 * Binds a ContentItem's post to a PostItemView. A full bind sets every header, counter and media
 * field. bindState redraws only the parts flagged in a StatePayload. Story ring, story loading and
 * selection are passed straight to the view. The constructor hands the click callback, shared view
 * pool, player pool and request manager to the view once, so later binds only set data.
 */
package org.elvefen.posts_v2.view.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import java.util.Locale
import org.elvefen.content_base.adapter.ContentComparator
import org.elvefen.content_base.displayCommentCount
import org.elvefen.content_base.displayLikeCount
import org.elvefen.content_base.displayShareCount
import org.elvefen.content_base.displaySuperLikeCount
import org.elvefen.content_base.displayViewedCount
import org.elvefen.content_base.fullDescription
import org.elvefen.content_base.shouldShowFollowButton
import org.elvefen.domain.model.ContentItem
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.posts_v2.view.components.PostItemView
import org.elvefen.posts_v2.view.interfaces.OnPostViewCallback
import org.elvefen.stories_v2.state.StoryRingState
import org.elvefen.utils.ContextUtils
import org.thoughtcrime.securesms.util.DateUtils

class PostItemViewHolder(
    itemView: View,
    postViewClick: OnPostViewCallback,
    sharedViewPool: RecyclerView.RecycledViewPool,
    requestManager: RequestManager,
    playerPool: VideoPlayerPool,
) : RecyclerView.ViewHolder(itemView) {
    private lateinit var postItem: PostItemView

    init {
        // The holder only works with a PostItemView. Any other view throws at construction, so
        // postItem is always initialised before a bind.
        if (itemView is PostItemView) {
            postItem = itemView
            postItem.setOnPostViewClickListener(postViewClick)
            postItem.setSharedViewPool(sharedViewPool)
            postItem.setPlayerPool(playerPool)
            postItem.setRequestManager(requestManager)
        } else {
            throw IllegalArgumentException("Invalid view type $itemView")
        }
    }

    fun bind(item: ContentItem?, position: Int, selected: Boolean) {
        val post = item?.post
        // A null item, a null post or a post without media clears the view rather than leaving the
        // previous row's content on screen.
        if (post == null || !post.hasMedia()) {
            postItem.clear()
            return
        }

        postItem.setTitleTxt(post.userName())
        postItem.setTitleBadge(
            with(ContextUtils) { postItem.context.getUserBadge(post.user?.membershipTypes) }
        )
        postItem.setAvatarImage(post.user?.avatar)
        postItem.setFollowVisible(post.shouldShowFollowButton())
        postItem.setMediaRatio(post.cachedMediaRatio)
        postItem.setDescription(post.fullDescription())
        postItem.setDate(formatDate(post.createAt))
        postItem.setViewedCount(post.displayViewedCount())
        postItem.setCommentCount(post.displayCommentCount())
        postItem.setShareCount(post.displayShareCount())
        postItem.setSuperLikeCount(post.displaySuperLikeCount())
        postItem.setLike(post.isLiked, post.displayLikeCount())
        postItem.setPost(item, position, selected)
    }

    fun bindState(payload: ContentComparator.StatePayload) {
        val post = payload.post
        // flags is a bitmask and each bit is tested on its own, so one payload can update several
        // fields. For example, 0x11 refreshes both the like state and the comment count.
        val flags = payload.flags
        // Always refresh the post reference.
        postItem.updatePost(post)
        // Liked state changed.
        if (flags and 1 != 0) {
            postItem.setLike(post.isLiked, post.displayLikeCount())
        }
        // Following state changed.
        if (flags and 4 != 0) {
            postItem.setFollow(post.shouldShowFollowButton())
        }
        // Description changed.
        if (flags and 8 != 0) {
            postItem.setDescription(post.fullDescription())
        }
        // Comment count changed.
        if (flags and 0x10 != 0) {
            postItem.setCommentCount(post.displayCommentCount())
        }
        // Super-like count changed.
        if (flags and 0x20 != 0) {
            postItem.setSuperLikeCount(post.displaySuperLikeCount())
        }
        // Share count changed.
        if (flags and 0x40 != 0) {
            postItem.setShareCount(post.displayShareCount())
        }
    }

    fun bindStoryRing(ring: StoryRingState?) {
        // A null ring shows no story and not unseen, because each flag is compared to true.
        postItem.setStoryRing(
            hasStory = ring?.hasStory == true,
            unseen = ring?.unseen == true,
        )
    }

    fun storyAuthorId(): String? = postItem.currentStoryAuthorId()

    fun setStoryLoading(on: Boolean) = postItem.setStoryLoading(on)

    fun updateSelection(selected: Boolean) {
        postItem.updateSelection(selected)
    }

    private fun formatDate(timestamp: Long?): String {
        // A null or zero timestamp gives an empty date. Otherwise the date is a brief relative
        // time span formatted for the default locale.
        if (timestamp == null || timestamp == 0L) return ""
        return DateUtils.getBriefRelativeTimeSpanString(
            postItem.context,
            Locale.getDefault(),
            timestamp
        )
    }
}
