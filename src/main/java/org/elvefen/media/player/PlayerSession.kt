package org.elvefen.media.player

/**
 * The player pool of one screen (a feed, reels, stories): it keeps where each video was left, so
 * returning to the screen resumes there, and frees its player when the screen goes.
 */
class PlayerSession(factory: VideoPlayerFactory) : VideoPlayerPool(factory) {
    /** Notes the playing video's position, before the screen pauses or is torn down. */
    fun saveCurrentPosition() {
        activePlayer?.let { rememberPosition(it) }
    }

    override fun release() {
        resumePositions.clear()
        super.release()
    }
}
