/*
 * Caches the user's own profile in Room and passes it between Android components as a Parcelable.
 * Gson fills every field from JSON, and the constructor properties double as Room columns. The
 * story flags below the constructor come only from JSON.
 */
package org.elvefen.request.models

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity
data class MyProfileData(
    @PrimaryKey
    @ColumnInfo
    @SerializedName("id")
    val id: Int,

    @ColumnInfo
    @SerializedName("profileName")
    val profileName: String?,

    @ColumnInfo
    @SerializedName("username")
    val username: String?,

    @ColumnInfo
    @SerializedName("description")
    val description: String?,

    @ColumnInfo
    @SerializedName("avatar")
    val avatar: String?,

    @ColumnInfo
    @SerializedName("isVerified")
    val isVerified: Boolean = false,

    @ColumnInfo
    @SerializedName("cacheDate")
    var cacheDate: Long = 0,

    @ColumnInfo
    @SerializedName("gender")
    var gender: Int = -1,

    @ColumnInfo
    @SerializedName("birthday")
    var birthday: Long = 0,

    @ColumnInfo
    @SerializedName("membershipTypes")
    var membershipTypes: List<MembershipType>?,

    @ColumnInfo
    @SerializedName("level")
    val level: Int? = null,

    @ColumnInfo
    @SerializedName("levelIcon")
    var levelIcon: String? = null,

    @ColumnInfo
    @SerializedName("businessCategory")
    var businessCategory: BusinessCategory?,

    @ColumnInfo
    @SerializedName("avatars")
    var avatars: AvatarsModel? = null,
) : Parcelable {

    @Ignore
    @SerializedName("hasStories")
    var hasStories: Boolean = false
        /**
         * Gson writes fields by reflection, so a private setter still lets JSON set this value
         * while other code can only read it.
         */
        private set

    @Ignore
    @SerializedName("hasUnseenStories")
    var hasUnseenStories: Boolean = false
        private set

    /**
     * The JSON key "latestPublishedAtUnixMs" is read into this differently named property.
     */
    @Ignore
    @SerializedName("latestPublishedAtUnixMs")
    var latestPublishedAtMs: Long = 0L
        private set

}
