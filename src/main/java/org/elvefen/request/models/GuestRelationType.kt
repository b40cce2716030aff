/*
 * Parcelable enum of ways a guest relates to the user; Gson matches each constant by its
 * SerializedName string, not by the constant name.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
@Suppress("unused")
enum class GuestRelationType : Parcelable {
    @SerializedName("FromContact")
    FROM_CONTACTS,

    @SerializedName("FriendFriends")
    FRIEND_FRIENDS,

    @SerializedName("GuestIsFollowed")
    MY_FOLLOWER,

    @SerializedName("GuestIsFollowing")
    MY_FOLLOWING,

    @SerializedName("FromRegion")
    FROM_MY_REGION
}
