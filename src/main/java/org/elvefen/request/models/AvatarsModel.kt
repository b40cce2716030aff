/*
 * Parcelable set of three avatar sizes, each an AvatarModelV1 that may be absent.
 */
package org.elvefen.request.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AvatarsModel(
    val original: AvatarModelV1?,
    val large: AvatarModelV1?,
    val small: AvatarModelV1?,
): Parcelable
