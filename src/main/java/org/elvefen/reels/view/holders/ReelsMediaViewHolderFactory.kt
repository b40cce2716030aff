/*
 * Creates the reels carousel page holders. Each method inflates its own layout without attaching
 * it to the parent, because the RecyclerView attaches it. It then wraps the view in the image or
 * video holder. The listener argument is not passed to either holder.
 */
package org.elvefen.reels.view.holders

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.media.view.carousel.OnCarouselListener
import org.elvefen.media.view.holders.MediaViewHolder
import org.elvefen.media.view.holders.MediaViewHolderFactory
import org.thoughtcrime.securesms.R

class ReelsMediaViewHolderFactory : MediaViewHolderFactory<OnCarouselListener> {
    override fun createImageHolder(
        parent: ViewGroup,
        listener: OnCarouselListener,
        requestManager: RequestManager
    ): MediaViewHolder {
        // Passing `false` for attachToRoot leaves attachment to the RecyclerView while still using
        // the parent's layout params.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.reels_image, parent, false)
        return ReelsImageViewHolder(view, requestManager)
    }

    override fun createVideoHolder(
        parent: ViewGroup,
        listener: OnCarouselListener,
        requestManager: RequestManager,
        playerPool: VideoPlayerPool
    ): MediaViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.reels_video, parent, false)
        // Only the video holder receives the player pool.
        return ReelsVideoViewHolder(view, requestManager, playerPool)
    }
}
