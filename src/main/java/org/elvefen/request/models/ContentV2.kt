/*
 * Parcelable holder for a nullable, mutable list of MediaData, with @Parcelize generating the
 * Parcel writing and reading code.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ContentV2(
    @SerializedName("medias")
    var medias : ArrayList<MediaData>?

) : Parcelable
