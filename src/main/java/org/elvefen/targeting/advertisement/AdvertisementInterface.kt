/*
 * Callbacks from the campaign list back to its owning screen.
 */
package org.elvefen.targeting.advertisement

interface AdvertisementInterface {

    fun onClick(id: String)

    fun onRefresh()

    fun onPagination(cursor: String?)

    fun payment(id: String, price: String)

}
