package org.elvefen.targeting.view.holders

import org.elvefen.request.models.Audience

/**
 * An interface for listening to user interactions on audience items.
 */
interface AudienceInterface {
    /**
     * Called when an audience item is clicked to navigate to it.
     *
     * @param data The clicked audience object.
     */
    fun navigate(data: Audience)

    /**
     * Called to edit the given audience.
     *
     * @param data The audience object to be edited.
     */
    fun editAudience(data: Audience)

    /**
     * Called when the delete option is selected from the context menu.
     *
     * @param data The audience object to be deleted.
     * @param position The position of the item in the list.
     */
    fun delete(data: Audience, position: Int)

    /**
     * Called when the end of the list is reached to load more items.
     *
     * @param cursor The pagination cursor for the next set of data.
     */
    fun onPagination(cursor: String?)
}
