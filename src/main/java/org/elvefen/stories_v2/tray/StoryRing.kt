/*
 * Immutable tray state for one author's story ring, with optional upload progress and failure
 * flags.
 */
package org.elvefen.stories_v2.tray

data class StoryRing(
  val authorId: String,
  val name: String,
  val avatarUrl: String?,
  val unseen: Boolean,
  val showBorder: Boolean = true,
  val isSelf: Boolean = false,
  val uploadProgress: Float? = null,
  val uploadIndeterminate: Boolean = false,
  val uploadFailed: Boolean = false
)
