/*
 * Adapter for a carousel of images and videos. Holders that are on screen are kept in the attached
 * set, so a new selection is pushed only to those. A bind passes whether its position is the
 * selected one, and a holder leaving the window is always deactivated.
 */
package org.elvefen.media.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import org.elvefen.domain.model.Media
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.media.view.carousel.OnCarouselListener
import org.elvefen.media.view.holders.MediaViewHolder
import org.elvefen.media.view.holders.MediaViewHolderFactory

/**
 * The pages of a post's media carousel. Only the selected page is active (a video there plays);
 * [setSelected] with RecyclerView.NO_POSITION deactivates all of them.
 */
class MediaAdapter<L : OnCarouselListener>(
    private val listener: L,
    private val factory: MediaViewHolderFactory<L>,
    private val requestManager: RequestManager,
    private val playerPool: VideoPlayerPool,
) : RecyclerView.Adapter<MediaViewHolder>() {

    private var medias: List<Media> = emptyList()
    private var selected = RecyclerView.NO_POSITION
    /**
     * Holders currently on the window, in attach order. It grows on attach and shrinks on detach
     * and recycle.
     */
    private val attached = LinkedHashSet<MediaViewHolder>()

    fun setData(items: List<Media>?) {
        medias = items.orEmpty()
        // New data clears the selection, so no page is active until setSelected is called.
        selected = RecyclerView.NO_POSITION
        notifyDataSetChanged()
    }

    fun setSelected(position: Int) {
        // Repeating the current position changes nothing.
        if (selected == position) return
        selected = position
        for (holder in attached) {
            holder.updateSelection(holder.bindingAdapterPosition == position)
        }
    }

    override fun getItemCount(): Int = medias.size

    /**
     * The view type chooses which factory method onCreateViewHolder uses: video holders also
     * receive the player pool.
     */
    override fun getItemViewType(position: Int): Int =
        if (medias[position].isVideo()) Media.TYPE_VIDEO else Media.TYPE_IMAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val holder = if (viewType == Media.TYPE_VIDEO) {
            factory.createVideoHolder(parent, listener, requestManager, playerPool)
        } else {
            factory.createImageHolder(parent, listener, requestManager)
        }
        // The listener is set on the holder as well as passed to the factory.
        holder.carouselListener = listener
        return holder
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        holder.bind(medias[position], position == selected)
    }

    override fun onViewAttachedToWindow(holder: MediaViewHolder) {
        attached += holder
        // The selection may have changed while this holder was off screen, so it is applied again
        // on attach.
        holder.updateSelection(holder.bindingAdapterPosition == selected)
    }

    override fun onViewDetachedFromWindow(holder: MediaViewHolder) {
        attached -= holder
        holder.updateSelection(false)
    }

    override fun onViewRecycled(holder: MediaViewHolder) {
        attached -= holder
        // Also removed here, in case a holder is recycled without a detach first.
        holder.onRecycled(holder)
    }
}
