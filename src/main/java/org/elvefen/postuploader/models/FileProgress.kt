package org.elvefen.postuploader.models

/**
 * Individual file upload progress.
 */
data class FileProgress(
    val fileId: String,
    val fileName: String,
    val fileType: FileType,
    val status: FileUploadStatus,
    val progress: Int,
    val uploadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val errorMessage: String? = null
)
