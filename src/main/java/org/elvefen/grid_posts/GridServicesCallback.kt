/*
 * Listener for grid taps, which the adapter passes to both header and post view holders.
 */
package org.elvefen.grid_posts

import org.elvefen.domain.model.Post

interface GridServicesCallback {
    fun onContactsBtnPressed()
    fun onBusinessListPressed()
    fun onMarketBtnBtnPressed()
    fun onTrendingBtnBtnPressed()
    fun onSeeAllRecommendationBtnBtnPressed()
    fun onStickersBtnPressed()
    fun onItemPressed(post: Post,position:Int)
}
