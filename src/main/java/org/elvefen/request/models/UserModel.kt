/*
 * Carries a user's profile as Gson maps it from JSON keys, including the snake_case is_self key.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class UserModel(
    @SerializedName("id") val id: Int,
    @SerializedName("profileName") val profileName: String?,
    @SerializedName("username") val username: String?,
    @SerializedName("isFollowing") var isFollowing: Boolean?,
    @SerializedName("avatar") val avatar: String?,
    @SerializedName("is_self") val isSelf: Boolean?,
    @SerializedName("membershipTypes") var membershipTypes: List<MembershipType>?,
    @SerializedName("insertedTime") val insertedTime: Long? = null,
    @SerializedName("level") val level: Int? = null
) : Parcelable
