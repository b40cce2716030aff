package org.elvefen.stories_v2.engine

/**
 * What the engine needs to know about one story to time it: its length and
 * whether an external clock ([StoryPlaybackEngine.onVideoProgress]) drives it.
 *
 * @property durationMs timed duration for image/note segments (ignored for video).
 * @property isVideo when true, progress comes from [StoryPlaybackEngine.onVideoProgress].
 */
data class SegmentTiming(val durationMs: Long, val isVideo: Boolean)
