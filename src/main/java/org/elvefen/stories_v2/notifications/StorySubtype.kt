/*
 * Parses notification subtype strings into story kinds, ignoring surrounding whitespace and case;
 * null or unknown input gives null.
 */
package org.elvefen.stories_v2.notifications

enum class StorySubtype {
  LIVE,
  REJECTED,
  FAILED,
  LIKED,
  POSTED,
  ;

  companion object {
    fun from(raw: String?): StorySubtype? = when (raw?.trim()?.lowercase()) {
      "live" -> LIVE
      "rejected" -> REJECTED
      "failed" -> FAILED
      "liked" -> LIKED
      "posted" -> POSTED
      else -> null
    }
  }
}
