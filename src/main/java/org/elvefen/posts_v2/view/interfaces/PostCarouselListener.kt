/*
 * Carousel listener that also answers target-button layout queries and relays reels, mute and
 * video-press events.
 */
package org.elvefen.posts_v2.view.interfaces

import org.elvefen.media.view.carousel.OnCarouselListener

interface PostCarouselListener : OnCarouselListener {
    fun openOtherReels()
    fun openReels()
    fun hasTargetButton(): Boolean
    fun getTargetButtonFullHeight(): Int
    fun onMuteToggled()
    fun onVideoItemPressed()
}
