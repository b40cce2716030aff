/*
 * Immutable settings for a new post: five flags, a visibility number, a currency and an optional
 * product.
 */
package org.elvefen.posts.viewmodel

import org.elvefen.request.models.Product

data class NewPostSettingsState(
    val allowProduct: Boolean,
    val allowCommet: Boolean,
    val allowDownload: Boolean,
    val hasAiBadge: Boolean,
    val isAdultContent: Boolean,
    val visibleState: Int,
    val currency: String,
    val product: Product? = null
)
