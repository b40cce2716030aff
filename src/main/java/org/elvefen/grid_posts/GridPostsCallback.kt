/*
 * Extends the services callback with pagination, refresh, search and QR-code events.
 */
package org.elvefen.grid_posts

interface GridPostsCallback : GridServicesCallback {
    fun onPagination()
    fun swipeRefresh()
    fun onSearchBtnBtnPressed()
    fun onQrCodeBtnBtnPressed()
}
