/*
 * Callbacks for carousel events: likes, like animations, playback progress and looping;
 * first-frame, failure and buffering callbacks default to doing nothing.
 */
package org.elvefen.media.view.carousel

import android.graphics.Rect

interface OnCarouselListener {
    fun onLike()
    fun onLikeAnimation(globalX: Float, globalY: Float, rotation: Float, bounds: Rect)
    fun onPlayingDelta(deltaMs: Long, contentDurationMs: Long?)
    fun onLooped()
    fun onFirstFrame(){}
    fun onPlaybackFailed(){}
    fun onBuffering(active: Boolean){}
}
