package org.elvefen.domain.model

/** The kinds of shareable content, with their API values. */
enum class ShareContentType(val apiValue: String) {
    /**
     * Renaming a constant does not change its apiValue string, which is kept separately.
     */
    POST("post"),
    PROFILE("profile"),
}
