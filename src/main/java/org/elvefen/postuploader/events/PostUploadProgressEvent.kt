package org.elvefen.postuploader.events

import org.elvefen.postuploader.models.PostUploadProgress

/**
 * Post üçün upload progress event-i.
 */
data class PostUploadProgressEvent(
    val progress: PostUploadProgress
)
