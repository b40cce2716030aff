package org.elvefen.stories_v2.upload.audience

import org.elvefen.domain.audience.model.AudiencePerson

// Maps an item index to the content type of the contact at that index.
class ContactsListItemContentType(
    private val contentType: Function1<AudiencePerson, Any?>,
    private val items: List<AudiencePerson>,
) : Function1<Int, Any?> {
    /**
     * The index must be within items, and a null from contentType is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
