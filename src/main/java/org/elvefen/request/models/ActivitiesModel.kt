/*
 * An activity record that Gson reads from JSON by the serialized field names and that passes
 * between Android components as a Parcelable. Its helper methods work only on the record's own
 * fields. They classify chat-profile visits, choose a preview image, compute the time left before
 * expiresAt, and filter out a zero user id. The companion strings are the values that activityType
 * and viewType are compared against.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.parcelize.Parcelize

@Parcelize
data class ActivitiesModel(
    @SerializedName("id") val id: String?,
    @SerializedName("uuid") val uuid: String?,
    @SerializedName("user") val user: ProfileData?,
    @SerializedName("activityType") val activityType: String?,
    @SerializedName("targetType") val targetType: String?,
    @SerializedName("targetId") val targetId: String?,
    @SerializedName("createdAt") val createdAt: String?,
    @SerializedName("unlockPrice") val unlockPrice: PaymentOfferPrice?,
    @SerializedName("isUnlocked") var isUnlocked: Boolean = false,
    @SerializedName("viewedAt") val viewedAt: String?,
    @SerializedName("expiresAt") val expiresAt: String? = null,
    @SerializedName("visitCount") val visitCount: Int = 0,
    @SerializedName("relationTypes") val relationTypes: List<GuestRelationType>?,
    @SerializedName("content_v2") val contentV2: ContentV2?,
    @SerializedName("viewType") val viewType: String? = null,
    val contactName: String? = null,
    val encryptedUserId: String? = null,
    val postPreviewUrl: String? = null,
) : Parcelable {

    fun isChatProfileGuest(): Boolean {
        // True when either the view type or the activity type marks a chat-profile visit.
        return viewType == VIEW_TYPE_CHAT_PROFILE || activityType == CHAT_PROFILE_GUESTS
    }

    fun getPreviewImageUrl(): String? {
        // An explicit postPreviewUrl wins; otherwise the first media is used, taking the video
        // thumbnail for type 2 and the small image for any other type.
        return postPreviewUrl ?: contentV2?.medias?.firstOrNull()?.let { media ->
            if (media.type == 2) {
                media.video?.thumbnail?.url
            } else {
                media.image?.small?.url
            }
        }
    }

    fun getRemainingTimeInMinutes(): Long {
        return if (expiresAt != null) {
            try {
                val expirationTime = OffsetDateTime.parse(expiresAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                val currentTime = OffsetDateTime.now()
                // The result is negative once expiry has passed, and toMinutes truncates toward
                // zero, so 90 seconds left gives 1. A missing or unparseable expiresAt also gives
                // 0.
                Duration.between(currentTime, expirationTime).toMinutes()
            } catch (e: Exception) {
                0L
            }
        } else {
            0L
        }
    }

    fun getRemainingTimeInHours(): Long {
        return if (expiresAt != null) {
            try {
                val expirationTime = OffsetDateTime.parse(expiresAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                val currentTime = OffsetDateTime.now()
                // Same rules in whole hours: 119 minutes left gives 1.
                Duration.between(currentTime, expirationTime).toHours()
            } catch (e: Exception) {
                0L
            }
        } else {
            0L
        }
    }

    fun getNumericUserId(): Int? {
        // A zero id is treated as absent and becomes null.
        return user?.id?.takeIf { it != 0 }
    }

    companion object {
        const val ALL = "all"
        const val GUESTS = "guests"
        const val SHARES = "shares"
        const val SCREENSHOT = "screenshots"
        const val DOWNLOADS = "downloads"
        const val FAVORITES = "favorites"
        const val UNFOLLOWERS = "unfollowers"
        const val CHAT_PROFILE_GUESTS = "chatProfileGuests"
        const val VIEW_TYPE_SOCIAL_PROFILE = "socialProfile"
        const val VIEW_TYPE_CHAT_PROFILE = "chatProfile"
    }
}
