/*
 * Phases of story media playback; only PLAYING counts as unpaused.
 */
package org.elvefen.stories_v2.state

enum class PlaybackState {
  IDLE,
  BUFFERING,
  PLAYING,
  PAUSED,
  ENDED
}
