/*
 * Gson target for a response whose "counts" object may be missing, leaving it null.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ActivitiesCountResponse(
    @SerializedName("counts")
    val counts: ActivitiesCountsModel?
)
