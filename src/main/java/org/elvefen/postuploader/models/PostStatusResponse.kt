package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

/**
 * 投稿ステータスレスポンス
 */
data class PostStatusResponse(
    @SerializedName("status")
    val status: Int
)
