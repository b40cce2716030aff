/*
 * Gson model for one entry of a notifications history, mapping each JSON key named in
 * @SerializedName onto a property. Only userId is required in the constructor. The wire names mix
 * camelCase and snake_case (super_like, created_at), and IDs come in different types: Long, Int or
 * String.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * Since userId has no default, Kotlin generates no no-argument constructor, so Gson builds
 * instances without running the constructor; absent keys stay null (or 0 for userId) rather than
 * taking these defaults. isRead is the only var, so it can be changed after parsing, and it still
 * counts in the data class's equals and hashCode.
 */
data class NotificationsHistoryData(
    @SerializedName("userId")
    val userId: Long,

    @SerializedName("postId")
    val postId: Long? = null,

    @SerializedName("commentId")
    val commentId: Int? = null,

    @SerializedName("reportedUserId")
    val reportedUserId: Int? = null,

    @SerializedName("reportType")
    val reportType: Int? = null,

    @SerializedName("notificationId")
    val notificationId: String? = null,

    @SerializedName("notificationType")
    val notificationType: String? = null,

    @SerializedName("notificationText")
    val notificationText: String? = null,

    @SerializedName("id")
    val id: Long? = null,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("activityType")
    val activityType: String? = null,

    @SerializedName("targetType")
    val targetType: String? = null,

    @SerializedName("isShadow")
    val isShadow: Boolean? = null,

    @SerializedName("user")
    val user: NotificationUser? = null,

    @SerializedName("reaction")
    val reaction: Reaction? = null,

    @SerializedName("super_like")
    val superLike: SuperLikeNotification? = null,

    @SerializedName("comment")
    val comment: NotificationComment? = null,

    @SerializedName("created_at")
    val createdAt: String? = null,

    @SerializedName("postImage")
    val postImage: String? = null,

    @SerializedName("period")
    val period: String? = null,

    @SerializedName("icon")
    val icon: String? = null,

    @SerializedName("congratulationMessage")
    val congratulationMessage: String? = null,

    @SerializedName("subtype")
    val subtype: String? = null,

    @SerializedName("storyId")
    val storyId: String? = null,

    @SerializedName("reason")
    val reason: String? = null,

    @SerializedName("isRead")
    var isRead: Boolean? = null
)
