package org.elvefen.events.taxonomy

/**
 * UI-free surface on which content is shown; [wire] holds the reported label.
 */
enum class Surface(val wire: String) {
    /**
     * REELS shares its label with Source.REELS but fills a different dimension.
     */
    FEED("feed"),
    REELS("reels"),
    POST("post"),
}
