package org.elvefen.events.taxonomy

/**
 * Launch provenance for the shared viewer, carried explicitly in navigation
 * arguments.
 */
enum class ContentOrigin {
    DIRECT_LINK,
    CHAT,
    PUSH,
    NOTIFICATIONS,
    UNKNOWN;

    companion object {
        /**
         * A null name, or one that doesn't match exactly (case-sensitive), becomes UNKNOWN.
         */
        fun from(value: String?): ContentOrigin =
            entries.firstOrNull { it.name == value } ?: UNKNOWN
    }
}
