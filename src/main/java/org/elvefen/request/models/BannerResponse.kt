/*
 * Wraps an optional list of banners, which may be null or empty.
 */
package org.elvefen.request.models

data class BannerResponse(
    val banners : List<Banner>?
)
