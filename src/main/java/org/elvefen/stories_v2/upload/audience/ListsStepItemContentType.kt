package org.elvefen.stories_v2.upload.audience

import org.elvefen.domain.stories.model.AudienceList

// Maps an item index to the content type of the list at that index.
class ListsStepItemContentType(
    private val contentType: Function1<AudienceList, Any?>,
    private val items: List<AudienceList>,
) : Function1<Int, Any?> {
    /**
     * The index must be within items, and a null from contentType passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
