package org.elvefen.postuploader.models

/**
 * Individual file upload status.
 */
enum class FileUploadStatus {
    /**
     * Listed in lifecycle order; COMPLETED and FAILED are the end states.
     */
    PENDING,   // Will be uploaded
    UPLOADING, // Currently uploading
    COMPLETED, // Successfully uploaded
    FAILED     // Upload failed
}
