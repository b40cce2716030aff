/*
 * Feeds paged ContentItem posts into PostItemViewHolder rows and gives each new holder the shared
 * media view pool, Glide RequestManager and VideoPlayerPool. A full bind passes the item, its
 * position and selection state, then attaches the author's story ring from ringProvider. Selection
 * changes, state payloads and story-ring refreshes each go to a narrower holder update instead of
 * a full bind. getVideoUrlAt lets callers find the video for a given position.
 */
package org.elvefen.posts_v2.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import org.elvefen.content_base.adapter.ContentComparator
import org.elvefen.content_base.adapter.ContentPagingAdapter
import org.elvefen.domain.model.ContentItem
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.url
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.posts_v2.view.holders.PostItemViewHolder
import org.elvefen.posts_v2.view.interfaces.OnPostViewCallback
import org.elvefen.stories_v2.state.StoryRingState
import org.elvefen.stories_v2.state.StoryRingStateProvider

class PostViewPagingAdapter(
    private val onPostViewCallback: OnPostViewCallback,
    private val mediaViewPool: RecyclerView.RecycledViewPool,
    private val requestManager: RequestManager,
    private val playerPool: VideoPlayerPool,
    private val ringProvider: StoryRingStateProvider
) : ContentPagingAdapter<ContentItem, PostItemViewHolder>(ContentComparator()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(org.thoughtcrime.securesms.R.layout.item_post, parent, false)

        return PostItemViewHolder(
            view,
            onPostViewCallback,
            mediaViewPool,
            requestManager,
            playerPool
        )
    }

    override fun onBindViewHolder(holder: PostItemViewHolder, position: Int, selected: Boolean) {
        val ui = getItem(position)
        holder.bind(ui, position, selected)
        // getItem can yield null here; the ring is then bound as null.
        holder.bindStoryRing(ringOf(ui?.post))
    }

    override fun onSelection(holder: PostItemViewHolder, selected: Boolean) {
        holder.updateSelection(selected)
    }

    override fun onStatePayload(
        holder: PostItemViewHolder,
        payload: ContentComparator.StatePayload
    ) {
        holder.bindState(payload)
    }

    // Yalnız story ringini yenidən bağla (tam bind yoxdur).
    override fun onStoryRing(holder: PostItemViewHolder, position: Int) {
        holder.bindStoryRing(ringOf(peek(position)?.post))
    }

    // Author id yoxdursa və ya boşdursa ring null qalır.
    private fun ringOf(post: Post?): StoryRingState? {
        // Example: id "" becomes null through takeIf and returns early, while id "42" asks the
        // provider for "42".
        val authorId = post?.user?.id?.takeIf { it.isNotEmpty() } ?: return null
        return ringProvider.forAuthor(authorId)
    }

    fun getVideoUrlAt(position: Int): String? {
        // Out-of-range positions return null instead of reaching peek.
        if (position < 0 || position >= itemCount) return null
        val item = peek(position)?.post
        // Takes the first video among the media: with [image, videoA, videoB] it returns videoA's
        // url, and a post with no video gives null.
        return item?.medias
            ?.firstOrNull { it.isVideo() }
            ?.url
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Drops the default item animator, so inserts, removals and payload updates apply without
        // animation.
        recyclerView.itemAnimator = null
    }
}
