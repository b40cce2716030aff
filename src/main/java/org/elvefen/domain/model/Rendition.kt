package org.elvefen.domain.model

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * A named rendition with its URL and size
 */
@Parcelize
data class Rendition(
    val name: String,
    val url: String,
    val width: Int = 0,
    val height: Int = 0
) : Parcelable
