/*
 * Holds one comment reply decoded by Gson, whose SerializedName keys map the snake_case JSON
 * fields onto these properties.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code, so a reply can be passed through an Intent or Bundle.
 */
@Parcelize
data class CommentReply(
    @SerializedName("id")
    val id: Long,
    @SerializedName("user")
    val user: ProfileData?,
    @SerializedName("post_id")
    val post_id: Long,
    @SerializedName("parent_id")
    val parent_id: Long,
    @SerializedName("comment")
    val comment: String?,
    @SerializedName("created_at")
    val created_at: String,
    @SerializedName("username")
    val username: String,
    @SerializedName("is_self")
    val isSelf: Boolean
) : Parcelable
