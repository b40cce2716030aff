package org.elvefen.domain.model

/** The scope of a share, with its API value. */
enum class ShareScope(val apiValue: String) {
    /**
     * Renaming a constant does not change its apiValue string, which is kept separately.
     */
    LOCAL("local"),
    EXTERNAL("external"),
}
