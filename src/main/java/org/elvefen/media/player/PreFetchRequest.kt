package org.elvefen.media.player

/** A video to prefetch and how much of it: the next item ([Priority.NEAR]) gets more than later ones. */
data class PreFetchRequest(val url: String, val priority: Priority) {
    enum class Priority { NEAR, FAR }
}
