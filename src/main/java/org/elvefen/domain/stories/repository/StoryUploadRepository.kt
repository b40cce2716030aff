package org.elvefen.domain.stories.repository

import org.elvefen.domain.stories.model.SegmentStatus
import org.elvefen.domain.stories.model.StoryDraft
import org.elvefen.domain.stories.model.StoryKind
import org.elvefen.domain.stories.model.StoryUploadTargets

/**
 * The story publish pipeline.
 */
interface StoryUploadRepository {

    /** Declare intent, get the upload targets. */
    suspend fun initMediaUpload(
        kind: StoryKind,
        contentType: String,
        sizeBytes: Long,
        filename: String,
        /** Video/audio only; `null` when unknown. */
        duration: Int?,
    ): StoryUploadTargets

    /**
     * Uploads [filePath] to [uploadUrl]. `onProgress` receives the uploaded fraction.
     */
    suspend fun uploadMedia(
        uploadUrl: String,
        filePath: String,
        contentType: String,
        onProgress: (fraction: Float) -> Unit,
    )

    /**
     * Publishes [draft] with the optional uploaded [mediaId].
     *
     * Returns the new segment's id.
     */
    suspend fun publishStory(
        draft: StoryDraft,
        mediaId: String?,
    ): String

    /**
     * Reads the status of a published segment.
     */
    suspend fun getSegmentStatus(segmentId: String): SegmentStatus
}
