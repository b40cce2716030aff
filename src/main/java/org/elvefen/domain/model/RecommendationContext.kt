package org.elvefen.domain.model

/** Optional request id and page position attached to a recommendation. */
data class RecommendationContext(
    val requestId: String?,
    val pagePosition: Int?,
) {
    companion object {
        const val MAX_REQUEST_ID_LENGTH = 64
        const val MAX_PAGE_POSITION = 65_535

        /** Builds a context only when at least one field is usable; null otherwise. */
        fun from(requestId: String?, pagePosition: Int?): RecommendationContext? {
            // A blank or over-64-character id is dropped whole, not truncated.
            val cleanRequestId = requestId?.takeIf { it.isNotEmpty() && it.length <= MAX_REQUEST_ID_LENGTH }
            // Accepts 0 through 65535 inclusive; negative or larger positions become null.
            val cleanPage = pagePosition?.takeIf { it in 0 until MAX_PAGE_POSITION.toInt() + 1 }
            // Each field is checked on its own, so one bad field does not discard the other.
            return if (cleanRequestId != null || cleanPage != null) {
                RecommendationContext(cleanRequestId, cleanPage)
            } else {
                null
            }
        }
    }
}
