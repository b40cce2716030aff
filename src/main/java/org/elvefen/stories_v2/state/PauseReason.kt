package org.elvefen.stories_v2.state

/**
 * Why story playback is held still. [scope] says how long a reason lives in the engine:
 * [Scope.SEGMENT] reasons are dropped when the next segment starts, [Scope.EXTERNAL] ones are
 * held by the host UI and survive a new sequence.
 */
enum class PauseReason(val scope: Scope) {
  LOADING(Scope.SEGMENT),
  BUFFERING(Scope.SEGMENT),
  USER_HOLD(Scope.SEGMENT),
  CAPTION_EXPANDED(Scope.SEGMENT),
  OPENING(Scope.EXTERNAL),
  CLOSING(Scope.EXTERNAL),
  TRANSITIONING(Scope.EXTERNAL),
  BACKGROUNDED(Scope.EXTERNAL),
  OVERLAY_OPEN(Scope.EXTERNAL),
  UPLOAD_PREVIEW(Scope.EXTERNAL);

  enum class Scope { SEGMENT, EXTERNAL }
}
