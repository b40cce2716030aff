/*
 * Builds image and video holders for a carousel, typed by the listener kind L; both kinds get the
 * parent, listener and a Glide RequestManager, and video holders also get a VideoPlayerPool.
 */
package org.elvefen.media.view.holders

import android.view.ViewGroup
import com.bumptech.glide.RequestManager
import org.elvefen.media.player.VideoPlayerPool
import org.elvefen.media.view.carousel.OnCarouselListener

interface MediaViewHolderFactory<L : OnCarouselListener> {

    fun createImageHolder(
        parent: ViewGroup,
        listener: L,
        requestManager: RequestManager
    ): MediaViewHolder

    fun createVideoHolder(
        parent: ViewGroup,
        listener: L,
        requestManager: RequestManager,
        playerPool: VideoPlayerPool
    ): MediaViewHolder
}
