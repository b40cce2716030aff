/*
 * Pairs a list of Media with an integer orientation read from JSON.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class Content(

        @SerializedName("medias")
        val medias: List<Media>,

        @SerializedName("orientation")
        val orientation: Int

)
