/*
 * Lets a list view holder ask its owner for the next page.
 */
package org.elvefen.services.views

interface BusinessAccountsListCallback {
    fun loadMore()
}
