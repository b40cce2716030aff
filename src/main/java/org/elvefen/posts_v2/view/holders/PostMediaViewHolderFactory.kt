/*
 * Inflates the post_image or post_video layout into the parent's context and wraps it in the
 * matching post holder. Both holders get the Glide request manager, and the video holder also gets
 * the player pool.
 */
package org.elvefen.posts_v2.view.holders

import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.media.view.holders.MediaViewHolder
import org.elvefen.media.view.holders.MediaViewHolderFactory
import org.elvefen.posts_v2.view.interfaces.PostCarouselListener
import org.thoughtcrime.securesms.R

/**
 * Creates the image and video carousel holders for posts.
 */
class PostMediaViewHolderFactory : MediaViewHolderFactory<PostCarouselListener> {

    override fun createImageHolder(
        parent: ViewGroup,
        listener: PostCarouselListener,
        requestManager: RequestManager
    ): MediaViewHolder {
        // attachToRoot is false because RecyclerView adds holder views to the parent itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.post_image, parent, false)

        return PostImageViewHolder(
            itemView = view,
            requestManager = requestManager
        )
    }

    override fun createVideoHolder(
        parent: ViewGroup,
        listener: PostCarouselListener,
        requestManager: RequestManager,
        playerPool: VideoPlayerPool
    ): MediaViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.post_video, parent, false)

        return PostVideoViewHolder(
            itemView = view,
            requestManager = requestManager,
            playerPool = playerPool
        )
    }
}
