package org.elvefen.stories_v2.upload

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Persistent story scratch directory under `filesDir`.
 *
 * Cleanup is [sweepOrphansOnce]: it deletes files that are older than [MAX_AGE_MS] and not listed
 * in the given keep set.
 */
object StoryUploadFiles {

  private const val DIR = "story_uploads"
  private val MAX_AGE_MS = TimeUnit.DAYS.toMillis(1)
  private val swept = AtomicBoolean(false)

  /** The persistent scratch directory (created if needed). */
  fun dir(context: Context): File {
    val d = File(context.filesDir, DIR)
    if (!d.exists()) d.mkdirs()
    return d
  }

  /**
   * One-shot orphan sweep. [keepPaths] are absolute file paths that must be kept. Any scratch file
   * older than [MAX_AGE_MS] and NOT in [keepPaths] is deleted. No-op after the first call per process.
   */
  fun sweepOrphansOnce(context: Context, keepPaths: Set<String>) {
    // compareAndSet lets exactly one caller run the sweep, even when callers race. Every later
    // call returns here, even if the first found nothing.
    if (!swept.compareAndSet(false, true)) return
    // listFiles returns null when the directory is missing or unreadable, so there is nothing to
    // sweep.
    val files = File(context.filesDir, DIR).listFiles() ?: return
    val cutoff = System.currentTimeMillis() - MAX_AGE_MS
    for (f in files) {
      // The match is exact on absolutePath, so keep entries must be in that same form.
      if (f.absolutePath in keepPaths) continue
      // A failed delete is ignored, and the file is next tried in a later process.
      if (f.lastModified() < cutoff) runCatching { f.delete() }
    }
  }
}
