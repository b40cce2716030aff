/*
 * Holds one post decoded from JSON by Gson. Each property is filled from the key named in its
 * @SerializedName, not from its own name, so the key "ad" fills target and "target" fills
 * targetStatus. Parcelize generates the Parcelable code so a post can travel in a Bundle or
 * Intent.
 */
package org.elvefen.request.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date
import kotlinx.android.parcel.Parcelize

/**
 * Some parameters have no default, so Gson builds this class without calling its constructor.
 * Missing keys then leave zero, false or null, even in contentV2 and settings.
 */
@Parcelize
data class PostData(
    @SerializedName("id") val id : Long,
    @SerializedName("user") val user : ProfileData?,
    @SerializedName("description") val description : String?,
    @SerializedName("hashtags") val hashtags : String?,
    @SerializedName("content_v2") val contentV2 : ContentV2,

    @SerializedName("create_at") val createAt: Date?,
    @SerializedName("modified_at") val modifiedAt : Date?,

    @SerializedName("likes_count") val likesCount : Int,
    @SerializedName("super_like_count") val superLikesCount : Int,

    @SerializedName("comments_count") val commentsCount : Int,
    @SerializedName("collections_count") val collectionsCount : Int = 0,

    @SerializedName("isMy") var isMy: Boolean = false,
    @SerializedName("is_self") var isSelf: Boolean = false,
    @SerializedName("is_liked") var is_liked : Boolean = false,

    @SerializedName("view_count") var viewCount : Long = 0,
    @SerializedName("is_collected") var isCollected : Boolean = false,

    @SerializedName("settings") var settings: PostSettings,

    @SerializedName("product") var product: Product? = null,

    @SerializedName("ad") var target: TargetAd? = null,
    @SerializedName("target") var targetStatus: TargetStatus? = null,
    @SerializedName("repost") var repost: Repost? = null
): Parcelable
