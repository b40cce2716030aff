/*
 * Binds paged ContentItem entries to reels rows. Every row shares the nested media view pool, the
 * RequestManager and the VideoPlayerPool passed in. A full bind passes the position and the
 * selected flag. onSelection, onStatePayload and onStoryRing each refresh only one aspect of an
 * existing holder: its selection, a state payload, or the author's story ring. Story rings come
 * from StoryRingStateProvider, keyed by the post author's id.
 */
package org.elvefen.reels.adapter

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
import org.elvefen.reels.view.holders.ReelsItemViewHolder
import org.elvefen.reels.view.interfaces.OnReelsViewCallback
import org.elvefen.stories_v2.state.StoryRingState
import org.elvefen.stories_v2.state.StoryRingStateProvider
import org.thoughtcrime.securesms.R

class ReelsViewPagingAdapter(
    private val onReelsViewCallback: OnReelsViewCallback,
    private val mediaViewPool: RecyclerView.RecycledViewPool,
    private val requestManager: RequestManager,
    private val playerPool: VideoPlayerPool,
    private val ringProvider: StoryRingStateProvider,
) : ContentPagingAdapter<ContentItem, ReelsItemViewHolder>(ContentComparator()) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ReelsItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.reels_item, parent, false)
        return ReelsItemViewHolder(
            itemView = view,
            reelsViewClick = onReelsViewCallback,
            sharedViewPool = mediaViewPool,
            requestManager = requestManager,
            playerPool = playerPool,
        )
    }

    override fun onBindViewHolder(
        holder: ReelsItemViewHolder,
        position: Int,
        selected: Boolean,
    ) {
        // The item may be null, in which case the holder is bound with null and ringOf returns
        // null, clearing any story ring.
        val item = getItem(position)
        holder.bind(item, position = position, selected = selected)
        holder.bindStoryRing(ringOf(item?.post))
    }

    override fun onSelection(holder: ReelsItemViewHolder, selected: Boolean) {
        holder.updateSelection(selected)
    }

    override fun onStatePayload(
        holder: ReelsItemViewHolder,
        payload: ContentComparator.StatePayload,
    ) {
        holder.bindState(payload)
    }

    override fun onStoryRing(holder: ReelsItemViewHolder, position: Int) {
        // A ring-only update looks up the ring again from the item currently at that position,
        // without rebinding the rest of the row.
        holder.bindStoryRing(ringOf(peek(position)?.post))
    }

    /**
     * Returns null when the post, its user or the user id is missing, or when the id is empty, so
     * the provider is only asked about non-empty author ids.
     */
    private fun ringOf(post: Post?): StoryRingState? =
        post?.user?.id?.takeIf { it.isNotEmpty() }?.let { ringProvider.forAuthor(it) }

    fun getVideoUrlAt(position: Int): String? {
        // Positions out of range, for example -1 or itemCount, return null before peek is reached.
        if (position !in 0 until itemCount) return null
        val item = peek(position) ?: return null
        // Takes the first video among the post's medias and skips non-video entries; a post with
        // no video gives null.
        return item.post?.medias?.firstOrNull { it.isVideo() }?.url
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // With no item animator, item changes are applied to the full-screen rows without
        // animation.
        recyclerView.itemAnimator = null
    }
}
