/*
 * Parcelable snapshot of one post's upload, shaped for a progress UI. fromProgress builds it from
 * a PostUploadProgress, copying the post id, status and overall percentage and turning the status
 * into a display message from string resources.
 */
package org.elvefen.postuploader.models

import android.content.Context
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.thoughtcrime.securesms.R

/**
 * アップロード中の投稿情報
 * UIに送信プログレスを表示する際に使うデータモデル
 */
@Parcelize
data class UploadingPostItem(
    /**
     * 投稿ID
     */
    val postId: Long,
    
    /**
     * カバー画像のファイルパス
     */
    val coverImagePath: String,
    
    /**
     * アップロードステータス
     */
    val status: PostUploadStatus,
    
    /**
     * アップロード進捗状況
     */
    val progress: Int,
    
    /**
     * ステータスメッセージ
     */
    val statusMessage: String
) : Parcelable {
    companion object {
        /**
         * PostUploadProgressからUploadingPostItemを生成
         */
        fun fromProgress(context: Context, progress: PostUploadProgress): UploadingPostItem {
            // PostUploadProgress carries no cover path, so it is left blank here; a caller that
            // needs it can set it with copy().
            return UploadingPostItem(
                postId = progress.postId,
                coverImagePath = "",
                status = progress.status,
                progress = progress.overallProgress,
                statusMessage = when (progress.status) {
                    // The when is an exhaustive expression over the enum, so adding a
                    // PostUploadStatus value fails to compile until it gets a message here.
                    PostUploadStatus.IDLE -> context.getString(R.string.post_upload_status_idle)
                    PostUploadStatus.INITIATING -> context.getString(R.string.post_upload_status_initiating)
                    PostUploadStatus.UPLOADING -> context.getString(R.string.post_upload_status_uploading)
                    PostUploadStatus.RETRYING -> context.getString(R.string.post_upload_status_retrying)
                    PostUploadStatus.CONFIRMING -> context.getString(R.string.post_upload_status_confirming)
                    PostUploadStatus.PROCESSING -> context.getString(R.string.post_upload_status_processing)
                    PostUploadStatus.COMPLETED -> context.getString(R.string.post_upload_status_completed)
                    // A failure shows the progress's own error message when present; a null
                    // message falls back to the generic failed string.
                    PostUploadStatus.FAILED -> progress.errorMessage ?: context.getString(R.string.post_upload_status_failed)
                }
            )
        }
    }
}
