/*
 * Holds a profile's counters as JSON maps them, with every count starting at zero when absent.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ProfileCounts(
    @SerializedName("guestCount") var guestsCount: Long = 0,
    @SerializedName("posts") var posts: Long = 0,
    @SerializedName("followers") var followers: Long = 0,
    @SerializedName("followings") var followings: Long = 0,
    @SerializedName("chatRequests") var chatRequests: Long = 0,
    @SerializedName("likes") var likes: Long = 0
)
