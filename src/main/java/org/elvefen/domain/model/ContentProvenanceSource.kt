/*
 * Lists the origins a provenance can name, and UNKNOWN serves as the fallback default.
 */
package org.elvefen.domain.model

enum class ContentProvenanceSource {
    FOR_YOU,
    FOLLOWING,
    REELS,
    EXPLORE,
    SEARCH,
    PROFILE,
    SAVED,
    NOTIFICATIONS,
    DIRECT_LINK,
    CHAT,
    PUSH,
    EXTERNAL_LINK,
    UNKNOWN
}
