package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Another user's profile as the social API sends it. Every parameter has a default, so Gson uses
 * the no-argument constructor and keeps these defaults for absent keys.
 */
@Parcelize
data class ProfileData(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("profileName")
    val profileName: String? = null,
    @SerializedName("username")
    val username: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("avatar")
    val avatar: String? = null,
    @SerializedName("avatars")
    val avatars: AvatarsModel? = null,
    @SerializedName("phone")
    val phone: String? = null,
    @SerializedName("chatData")
    val chatData: ChatData = ChatData(),
    @SerializedName("isSubscribed")
    var isSubscribed: Boolean = false,
    @SerializedName("isFollowing")
    var isFollowing: Boolean? = null,
    @SerializedName("isSelf")
    val isSelf: Boolean = false,
    @SerializedName("membershipTypes")
    val membershipTypes: List<MembershipType>? = null,
    @SerializedName("messageRequestId")
    val messageRequestId: Int? = null,
    @SerializedName("messageRequestStatus")
    var messageRequestStatus: Int? = null,
    @SerializedName("hasStories")
    val hasStories: Boolean = false,
    @SerializedName("hasUnseenStories")
    val hasUnseenStories: Boolean = false,
    @SerializedName("latestPublishedAtUnixMs")
    val latestPublishedAtMs: Long = 0L,
    @SerializedName("businessCategory")
    val businessCategory: BusinessCategory? = null,
) : Parcelable
