/*
 * Tests StoryPlaybackEngine directly, with a listener that ignores every callback, so each check
 * reads only `state` and `currentIndex`. The first test covers how pause reasons map to the
 * reported state as segments change. The second covers how frame timestamps move playback to the
 * next segment.
 */
package org.elvefen.stories_v2

import org.elvefen.stories_v2.engine.SegmentTiming
import org.elvefen.stories_v2.engine.StoryPlaybackEngine
import org.elvefen.stories_v2.state.PauseReason
import org.elvefen.stories_v2.state.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Test

/** J2: pause reasons tied to a segment end with it; those the screen holds outlive it. */
class StoryPlaybackEngineTest {
  private val engine = StoryPlaybackEngine(object : StoryPlaybackEngine.Listener {
    override fun onSegmentChanged(index: Int) = Unit
    override fun onProgress(index: Int, fraction: Float) = Unit
    override fun onStateChanged(state: PlaybackState) = Unit
    override fun onUserExhausted(forward: Boolean) = Unit
  })

  @Test
  fun aHoldEndsWithItsSegmentButAnOpenOverlayKeepsThePause() {
    engine.setSegments(listOf(SegmentTiming(1000, false), SegmentTiming(1000, false)))
    assertEquals(PlaybackState.PLAYING, engine.state)
    // USER_HOLD is tied to the current segment, so moving with next() drops it and the state
    // returns to PLAYING.
    engine.addPauseReason(PauseReason.USER_HOLD)
    engine.next()
    assertEquals(PlaybackState.PLAYING, engine.state)

    // OVERLAY_OPEN is held by the screen, so it survives previous() and keeps the engine PAUSED
    // until it is removed.
    engine.addPauseReason(PauseReason.OVERLAY_OPEN)
    engine.previous()
    assertEquals(PlaybackState.PAUSED, engine.state)
    engine.removePauseReason(PauseReason.OVERLAY_OPEN)
    assertEquals(PlaybackState.PLAYING, engine.state)
  }

  @Test
  fun loadingShowsAsBufferingAndAFrameClockAdvancesTheSegment() {
    engine.setSegments(listOf(SegmentTiming(1000, false), SegmentTiming(1000, false)))
    // LOADING is reported as BUFFERING rather than PAUSED.
    engine.addPauseReason(PauseReason.LOADING)
    assertEquals(PlaybackState.BUFFERING, engine.state)
    engine.removePauseReason(PauseReason.LOADING)
    // The two frames are 1000 ms apart, exactly the first segment's 1000 ms, so the engine moves
    // to index 1.
    engine.onFrame(0)
    engine.onFrame(1000)
    assertEquals(1, engine.currentIndex)
  }
}
