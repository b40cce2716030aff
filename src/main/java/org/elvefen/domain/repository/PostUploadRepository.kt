/*
 * Declares post upload operations (initiating, uploading a file, confirming and reading status),
 * each returning a ResultPostUpload.
 */
package org.elvefen.domain.repository

import java.io.File
import org.elvefen.postuploader.core.ResultPostUpload
import org.elvefen.postuploader.models.PostConfirmRequest
import org.elvefen.postuploader.models.PostConfirmResponse
import org.elvefen.postuploader.models.PostInitiateRequest
import org.elvefen.postuploader.models.PostInitiateResponse
import org.elvefen.postuploader.models.PostStatusResponse

interface PostUploadRepository {

    suspend fun initiatePost(request: PostInitiateRequest): ResultPostUpload<PostInitiateResponse>

    suspend fun confirmPost(request: PostConfirmRequest): ResultPostUpload<PostConfirmResponse>

    suspend fun getPostStatus(postId: Long): ResultPostUpload<PostStatusResponse>

    /**
     * Unlike the other calls this is not suspending and returns its result directly. onProgress
     * takes two Long values and onRetrying takes none; both default to null, while the offset
     * callbacks are required.
     */
    fun uploadFile(
        uploadUrl: String,
        file: File,
        contentType: String,
        onProgress: ((Long, Long) -> Unit)? = null,
        onRetrying: (() -> Unit)? = null,
        // 断点续传：由调用方提供本地上次记录的偏移量读取/保存逻辑
        getLocalOffset: () -> Long,
        saveLocalOffset: (Long) -> Unit
    ): ResultPostUpload<Unit>
}
