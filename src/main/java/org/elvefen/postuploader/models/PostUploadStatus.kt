package org.elvefen.postuploader.models

/**
 * 投稿アップロードステータス
 */
enum class PostUploadStatus {
    /** 待機中 */
    IDLE,
    
    /** 開始中 */
    INITIATING,
    
    /** アップロード中 */
    UPLOADING,
    
    /** リトライ中 */
    RETRYING,
    
    /** アップロード完了確認中 */
    CONFIRMING,
    
    /** 処理中 */
    PROCESSING,
    
    /** 完了 */
    COMPLETED,
    
    /** 失敗 */
    FAILED
}
