/*
 * Models a user with an integer id and nullable profile name, username, follow flag, avatar
 * string, level and membership types. Gson keys match the camelCase property names, and level has
 * no annotation.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("id")
    val id: Int,
    @SerializedName("profileName")
    val profileName: String?,
    @SerializedName("username")
    val username: String?,
    @SerializedName("isFollowing")
    val isFollowing: Boolean?,
    @SerializedName("avatar")
    val avatar: String?,
    val level: Int? = null,
    @SerializedName("membershipTypes")
    val membershipTypes: List<MembershipType>? = null
)
