package org.elvefen.postuploader.models

/**
 * 投稿アップロード進捗状況
 */
data class PostUploadProgress(
    /**
     * 投稿ID
     */
    val postId: Long,
    
    /**
     * 現在のアップロードステータス
     */
    val status: PostUploadStatus,
    
    /**
     * 全体の進捗率
     */
    val overallProgress: Int,
    
    /**
     * 各ファイルの進捗状況
     */
    val filesProgress: List<FileProgress> = emptyList(),
    
    /**
     * エラーメッセージ
     */
    val errorMessage: String? = null
)
