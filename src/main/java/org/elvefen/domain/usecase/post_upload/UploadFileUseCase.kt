/*
 * Hands a file upload to the repository, passing every argument through by name; the repository
 * does the transfer and reports through the callbacks given.
 */
package org.elvefen.domain.usecase.post_upload

import java.io.File
import org.elvefen.domain.repository.PostUploadRepository
import org.elvefen.postuploader.core.ResultPostUpload

class UploadFileUseCase(
    private val repository: PostUploadRepository
) {
    /**
     * This is not a suspend function, so it blocks the caller's thread until the repository
     * returns. The offset getter and saver are required, while the progress and retry callbacks
     * default to null.
     */
    operator fun invoke(
        uploadUrl: String,
        file: File,
        contentType: String,
        onProgress: ((sent: Long, total: Long) -> Unit)? = null,
        onRetrying: (() -> Unit)? = null,
        getLocalOffset: () -> Long,
        saveLocalOffset: (Long) -> Unit
    ): ResultPostUpload<Unit> {
        return repository.uploadFile(
            uploadUrl = uploadUrl,
            file = file,
            contentType = contentType,
            onProgress = onProgress,
            onRetrying = onRetrying,
            getLocalOffset = getLocalOffset,
            saveLocalOffset = saveLocalOffset
        )
    }
}
