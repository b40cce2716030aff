/*
 * Adapts a per-person content-type function to an index lookup over items; an out-of-range index
 * throws.
 */
package org.elvefen.stories_v2.upload.audience

import org.elvefen.domain.audience.model.AudiencePerson

class PersonContentType(
    private val contentType: (AudiencePerson) -> Any?,
    private val items: List<AudiencePerson>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
