package org.elvefen.events.taxonomy

/**
 * Where in that surface the content was discovered.
 *
 * [wire] holds the label sent for `placement.source`.
 */
enum class Source(val wire: String) {
    /**
     * The wire labels are the reported values, so renaming one changes the analytics output.
     */
    FOR_YOU("for_you"),
    FOLLOWING("following"),
    EXPLORE("explore"),
    PROFILE("profile"),
    SAVED("saved"),
    SEARCH("search"),
    REELS("reels"),
    DIRECT_LINK("direct_link"),
    CHAT("chat"),
    PUSH("push"),
    NOTIFICATIONS("notifications"),
    EXTERNAL_LINK("external_link"),
    UNKNOWN("unknown"),
}
