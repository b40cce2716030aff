package org.elvefen.stories_v2.upload.audience

import org.elvefen.domain.stories.model.AudienceList

// Maps an item index to the key of the list at that index.
class ListsStepItemKey(
    private val key: Function1<AudienceList, Any>,
    private val items: List<AudienceList>,
) : Function1<Int, Any> {
    /**
     * The index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
