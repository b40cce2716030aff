package org.elvefen.postuploader.models

import com.google.gson.annotations.SerializedName

/**
 * 投稿設定情報
 */
data class PostSettings(
    /**
     * コメント可能かどうか
     */
    @SerializedName("allow_comment")
    val commentAvailable: Boolean = true,
    
    /**
     * ダウンロード許可かどうか
     */
    @SerializedName("allow_download")
    val allowDownload: Boolean = true,
    
    /**
     * AI生成かどうか
     */
    @SerializedName("has_ai_badge")
    val aiGenerated: Boolean = false,
    
    /**
     * アダルト系コンテンツかどうか
     */
    @SerializedName("is_adult_content")
    val adultContent: Boolean = false
)
