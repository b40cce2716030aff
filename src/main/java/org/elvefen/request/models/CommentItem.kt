/*
 * Holds one comment as read from JSON by Gson, with each annotated property bound to the key named
 * in its @SerializedName rather than to its own name.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "author" fills user and "username" fills parentUserName. superLikeAmount and
 * coinSkinIconUrl have no annotation, so Gson matches them by property name. otherRepliesCount is
 * the only var, so it can be changed after decoding.
 */
data class CommentItem(
    @SerializedName("id")
    val id: String,
    @SerializedName("postId")
    val postId: Long,
    @SerializedName("content")
    val content: String?,
    @SerializedName("parentId")
    val parentId: String?,
    @SerializedName("otherRepliesCount")
    var otherRepliesCount: Int?,
    @SerializedName("type")
    val type: Int?,
    @SerializedName("author")
    val user: UserModel,
    @SerializedName("stickerInfo")
    val stickerInfo: StickerItem?,
    @SerializedName("username")
    val parentUserName: String? = null,
    @SerializedName("repliedUserId")
    val repliedUserId: Int? = null,
    @SerializedName("createdAt")
    val createdAt: String?,
    val superLikeAmount: Int? = null,
    val coinSkinIconUrl: String? = null
)
