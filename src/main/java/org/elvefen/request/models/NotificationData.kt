/*
 * Holds one notification as decoded by Gson, with each property bound to its JSON key through
 * SerializedName because the payload mixes camelCase and snake_case names. Every property is
 * nullable, so any key may be absent. Constructor properties are read-only, while the body
 * properties are mutable and set after construction.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Gson can build this class without running its constructor, and then isShadow is null rather than
 * "0" when its key is missing.
 */
data class NotificationData(
    @SerializedName("id")
    val id: String?,

    @SerializedName("avatar")
    val avatar: String?,

    @SerializedName("userId")
    val userId: String?,

    @SerializedName("postId")
    val postId: String?,

    @SerializedName("username")
    val username: String?,

    @SerializedName("type")
    val type: String?,

    @SerializedName("profileName")
    val profileName: String?,

    @SerializedName("comment")
    val comment: String?,

    @SerializedName("commentId")
    val commentId: String?,

    @SerializedName("content")
    val content: String?,

    @SerializedName("title")
    val title: String?,

    @SerializedName("deeplink")
    val deeplink: String?,

    @SerializedName("priority")
    val priority: Int?,

    @SerializedName("post_image")
    val postImage: String?,

    @SerializedName("comment_username")
    val commentUsername: String?,

    @SerializedName("reported_user_avatar")
    val reportedUserAvatar: String?,

    @SerializedName("reported_user_profile_name")
    val reportedUserProfileName: String?,

    @SerializedName("reported_user_username")
    val reportedUserUsername: String?,

    @SerializedName("reported_user_id")
    val reportedUserId: String?,

    @SerializedName("period")
    val period: String?,

    @SerializedName("icon")
    val icon: String?,

    @SerializedName("congratulationMessage")
    val congratulationMessage: String?,

    @SerializedName("activityType")
    val activityType: String?,

    @SerializedName("isShadow")
    val isShadow: String? = "0",

    @SerializedName("targetType")
    val targetType: String?,
    @SerializedName("amount")
    val amount: String?
){
    // Because these properties are declared in the class body, the generated equals, hashCode,
    // toString, copy and componentN functions leave them out. Two instances that differ only here
    // compare equal.
    @SerializedName("author_id")
    var authorId: String? = null
    @SerializedName("author_uuid")
    var authorUuid: String? = null
    @SerializedName("actor_id")
    var actorId: String? = null
    @SerializedName("actor_uuid")
    var actorUuid: String? = null
    @SerializedName("subtype")
    var subtype: String? = null
    @SerializedName("story_id")
    var storyId: String? = null
    @SerializedName("reason")
    var reason: String? = null
}
