/*
 * Parcelable image entry holding a URL and optional width and height, all of which may be null.
 */
package org.elvefen.request.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AvatarModelV1(
    val url: String?,
    val width: Int?,
    val height: Int?,
) : Parcelable
