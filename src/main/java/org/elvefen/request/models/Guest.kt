/*
 * Parcelable Gson model of one profile visitor: who came, when, how often and how they relate,
 * plus whether the visit is unlocked or its unlock price. Two computed properties read the device
 * clock on every access to derive the time left until expiresAt.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.parcelize.Parcelize

@Parcelize
data class Guest(
    @SerializedName("user")
    val user: ProfileData,

    @SerializedName("viewedAt")
    val viewedAt: String,

    @SerializedName("visitCount")
    val visitCount: Int = 0,

    @SerializedName("relationTypes")
    val relationTypes: List<GuestRelationType>?,

    @SerializedName("isUnlocked")
    var isUnlocked: Boolean = false,

    @SerializedName("unlockPrice")
    var price: PaymentOfferPrice? = null,

    @SerializedName("expiresAt")
    val expiresAt: String? = null
) : Parcelable {

    /**
     * Whole hours left, truncated toward zero: 90 minutes ahead gives 1, a past expiry gives a
     * negative count, and null or unparseable text gives 0.
     */
    val remainingTimeInHours: Long
        get() {
            if (expiresAt == null) return 0L
            return try {
                // Needs an ISO timestamp with offset, such as one ending in Z or +02:00; other
                // text throws and yields 0.
                val expirationTime = OffsetDateTime.parse(expiresAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                val now = OffsetDateTime.now()
                Duration.between(now, expirationTime).toHours()
            } catch (e: Exception) { 0L }
        }

    /**
     * Same computation in minutes, so 90 minutes ahead gives 90 here.
     */
    val remainingTimeInMinutes: Long
        get() {
            if (expiresAt == null) return 0L
            return try {
                val expirationTime = OffsetDateTime.parse(expiresAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                val now = OffsetDateTime.now()
                Duration.between(now, expirationTime).toMinutes()
            } catch (e: Exception) { 0L }
        }
}
