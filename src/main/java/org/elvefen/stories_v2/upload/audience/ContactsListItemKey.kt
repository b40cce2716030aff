package org.elvefen.stories_v2.upload.audience

import org.elvefen.domain.audience.model.AudiencePerson

// Maps an item index to the key of the contact at that index.
class ContactsListItemKey(
    private val key: Function1<AudiencePerson, Any>,
    private val items: List<AudiencePerson>,
) : Function1<Int, Any> {
    /**
     * The index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
