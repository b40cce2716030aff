/*
 * Turns a per-person key function into an index-based one that reads items at the index.
 */
package org.elvefen.stories_v2.upload.audience

import org.elvefen.domain.audience.model.AudiencePerson

class PersonItemKey(
    private val key: (AudiencePerson) -> Any,
    private val items: List<AudiencePerson>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
