/*
 * Playback phase, segment index and active pause reasons, with derived flags.
 */
package org.elvefen.stories_v2.state

data class StoriesViewerPlaybackState(
  val playbackState: PlaybackState = PlaybackState.IDLE,
  val segmentIndex: Int = 0,
  val pauseReasons: Set<PauseReason> = emptySet()
) {
  /**
   * True for IDLE, BUFFERING, PAUSED and ENDED, whatever pauseReasons holds.
   */
  val isPaused: Boolean = playbackState != PlaybackState.PLAYING
  /**
   * Other pause reasons leave the chrome visible.
   */
  val hideChrome: Boolean =
    pauseReasons.contains(PauseReason.USER_HOLD) || pauseReasons.contains(PauseReason.TRANSITIONING)
}
