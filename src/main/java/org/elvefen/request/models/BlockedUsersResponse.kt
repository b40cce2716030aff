/*
 * One page of blocked users' profiles plus an Int cursor that is 0 unless set.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class BlockedUsersResponse(
    @SerializedName("users")
    val users : List<ProfileData>,

    @SerializedName("cursor")
    val cursor : Int = 0
)
