/*
 * Package list plus balance; super_likers_count and recent_super_likers bind to the differently
 * named optional supportedUsers fields.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class SuperLikeGetPackagesResponse(
    val packs: List<SuperLikePackages>,
    val balance: SuperLikeBalance,
    @SerializedName("super_likers_count")
    val supportedUsersCount: Int? = null,
    @SerializedName("recent_super_likers")
    val supportedUsers: List<User>? = null,
)
