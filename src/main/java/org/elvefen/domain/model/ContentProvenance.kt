/*
 * Records where a content item came from: its source, plus optional request, feed version and page
 * position details.
 */
package org.elvefen.domain.model

data class ContentProvenance(
    val source: ContentProvenanceSource,
    val requestId: String? = null,
    val feedVersion: String? = null,
    val pagePosition: Int? = null
) {
    companion object {
        val UNKNOWN = ContentProvenance(source = ContentProvenanceSource.UNKNOWN)
    }
}
