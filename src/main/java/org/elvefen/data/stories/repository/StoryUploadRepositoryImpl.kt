/*
 * Runs the client side of posting a story through three calls in order. initMediaUpload asks the
 * server for a media id and an upload URL, uploadMedia sends the file to that URL through the tus
 * manager on the IO dispatcher, and publishStory submits the draft with that media id and returns
 * the new segment id. getSegmentStatus then reads that segment's state. Each call encodes a
 * protobuf request, decodes the reply with the generated adapter and branches on ClientApiResult.
 * Private extensions convert domain enums and settings to their proto forms. The only state held
 * is the injected api and tus instances.
 */
package org.elvefen.data.stories.repository

import clientapi.stories.v1.InitMediaUploadRequest
import clientapi.stories.v1.InitMediaUploadResponse
import clientapi.stories.v1.PublishStoryRequest
import clientapi.stories.v1.PublishStoryResponse
import clientapi.stories.v1.StoryStatusResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elvefen.domain.stories.model.SegmentStatus
import org.elvefen.domain.stories.model.StoryDraft
import org.elvefen.domain.stories.model.StoryKind
import org.elvefen.domain.stories.model.StoryRateLimitException
import org.elvefen.domain.stories.model.StoryUploadTargets
import org.elvefen.domain.stories.model.StoryValidationException
import org.elvefen.domain.stories.repository.StoryUploadRepository
import org.elvefen.postuploader.tus_io.TusUploadManager
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.encodeProto
import org.elvefen.request.clientapi.toException
import java.io.File

class StoryUploadRepositoryImpl(
    private val api: SocialV2Api,
    private val tus: TusUploadManager
) : StoryUploadRepository {

    override suspend fun initMediaUpload(
        kind: StoryKind,
        contentType: String,
        sizeBytes: Long,
        filename: String,
        duration: Int?
    ): StoryUploadTargets {
        // duration is passed straight into duration_ms with no unit conversion, so callers must
        // already supply milliseconds; null leaves the field unset.
        val request = InitMediaUploadRequest(
            kind = kind.toProto(),
            content_type = contentType,
            size_bytes = sizeBytes,
            filename = filename,
            duration_ms = duration
        )

        // An error result is turned into a typed domain exception by toStoryException, so callers
        // can tell rate limiting and validation failures apart from other failures.
        return when (val result = api.initStoryMedia(request.encodeProto()).decodeProto { InitMediaUploadResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> {
                val response = result.data
                StoryUploadTargets(
                    mediaId = response.media_id,
                    uploadUrl = response.upload_url,
                    expiresAtUnixMs = response.expires_at_unix_ms
                )
            }
            is ClientApiResult.Error -> throw result.toStoryException()
        }
    }

    override suspend fun uploadMedia(
        uploadUrl: String,
        filePath: String,
        contentType: String,
        onProgress: (fraction: Float) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            // No retry callback and no locally kept offset, so a resumed upload starts from the
            // offset the server reports.
            tus.uploadFile(
                uploadUrl = uploadUrl,
                file = File(filePath),
                contentType = contentType,
                onProgress = { sent, total ->
                    if (total > 0) {
                        // Progress is reported as a clamped fraction, so 512 of 2048 bytes gives
                        // 0.25 and an overshoot still gives 1.0. A total of zero or less skips the
                        // callback, which avoids a NaN or infinite fraction.
                        onProgress((sent.toFloat() / total).coerceIn(0f, 1f))
                    }
                },
                onRetrying = null,
                getLocalOffset = { 0L },
                saveLocalOffset = {}
            )
        }
    }

    override suspend fun publishStory(draft: StoryDraft, mediaId: String?): String {
        // Null mediaId and caption become empty strings, while text_payload stays null when the
        // draft has none. clientToken is forwarded unchanged from the draft.
        val request = PublishStoryRequest(
            kind = draft.kind.toProto(),
            media_id = mediaId ?: "",
            text_payload = draft.textPayload?.toProto(),
            caption = draft.caption ?: "",
            audience = draft.audience.toProto(),
            ttl_hours = draft.ttlHours,
            client_token = draft.clientToken,
            settings = draft.settings.toProto()
        )

        return when (val result = api.publishStory(request.encodeProto()).decodeProto { PublishStoryResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> {
                // A successful reply with no segment returns an empty id rather than throwing, so
                // the caller must check the id before passing it to getSegmentStatus.
                result.data.segment?.id ?: ""
            }
            is ClientApiResult.Error -> throw result.toStoryException()
        }
    }

    /**
     * Keeps the server's detail text in the two typed exceptions. Any other code is wrapped in a
     * plain Exception that reuses the generic exception's message and keeps it as the cause.
     */
    private fun ClientApiResult.Error.toStoryException(): Exception {
        return when (this.code) {
            clientapi.common.v1.ErrorCode.ERROR_CODE_RATE_LIMITED -> StoryRateLimitException(this.detail)
            clientapi.common.v1.ErrorCode.ERROR_CODE_VALIDATION_FAILED,
            clientapi.common.v1.ErrorCode.ERROR_CODE_INVALID_ARGUMENT -> StoryValidationException(this.detail)
            else -> {
                val ex = this.toException()
                Exception(ex.message, ex)
            }
        }
    }

    override suspend fun getSegmentStatus(segmentId: String): SegmentStatus {
        return when (val result = api.getStorySegmentStatus(segmentId).decodeProto { StoryStatusResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> {
                result.data.status?.state.toSegmentStatus()
            }
            is ClientApiResult.Error -> throw result.toException()
        }
    }

    private fun String?.toSegmentStatus(): SegmentStatus {
        // The state is trimmed and lowercased before matching, so " Active " maps to ACTIVE. A
        // missing status, a missing state or an unrecognised string yields UNKNOWN instead of
        // throwing.
        return when (this?.trim()?.lowercase()) {
            "active" -> SegmentStatus.ACTIVE
            "processing" -> SegmentStatus.PROCESSING
            "pending_moderation" -> SegmentStatus.PENDING_MODERATION
            "rejected" -> SegmentStatus.REJECTED
            "failed" -> SegmentStatus.FAILED
            "expired" -> SegmentStatus.EXPIRED
            else -> SegmentStatus.UNKNOWN
        }
    }

    /**
     * The when is exhaustive with no else branch, so adding a StoryKind value stops compilation
     * until a proto mapping is added here.
     */
    private fun StoryKind.toProto(): clientapi.stories.v1.StoryKind = when (this) {
        StoryKind.PHOTO -> clientapi.stories.v1.StoryKind.STORY_KIND_PHOTO
        StoryKind.VIDEO -> clientapi.stories.v1.StoryKind.STORY_KIND_VIDEO
        StoryKind.TEXT -> clientapi.stories.v1.StoryKind.STORY_KIND_TEXT
        StoryKind.REPOST -> clientapi.stories.v1.StoryKind.STORY_KIND_REPOST
    }

    private fun org.elvefen.domain.stories.model.StorySettings.toProto(): clientapi.stories.v1.StorySettings =
        clientapi.stories.v1.StorySettings(
            allow_replies = this.allowReplies,
            allow_download = this.allowDownload
        )

    /**
     * A null listId becomes an empty string, and the selected and excluded user id lists are
     * passed through as they are.
     */
    private fun org.elvefen.domain.stories.model.StoryAudience.toProto(): clientapi.stories.v1.StoryAudience =
        clientapi.stories.v1.StoryAudience(
            scope = this.scope.toProto(),
            list_id = this.listId ?: "",
            selected_user_ids = this.selectedUserIds,
            exclude_user_ids = this.excludeUserIds
        )

    /**
     * Like the kind mapping, this has no else branch, so every new audience scope needs its own
     * proto case before the code compiles.
     */
    private fun org.elvefen.domain.stories.model.StoryAudienceScope.toProto(): clientapi.stories.v1.StoryAudienceScope = when (this) {
        org.elvefen.domain.stories.model.StoryAudienceScope.FOLLOWERS -> clientapi.stories.v1.StoryAudienceScope.STORY_AUDIENCE_SCOPE_FOLLOWERS
        org.elvefen.domain.stories.model.StoryAudienceScope.PUBLIC -> clientapi.stories.v1.StoryAudienceScope.STORY_AUDIENCE_SCOPE_PUBLIC
        org.elvefen.domain.stories.model.StoryAudienceScope.CONTACTS -> clientapi.stories.v1.StoryAudienceScope.STORY_AUDIENCE_SCOPE_CONTACTS
        org.elvefen.domain.stories.model.StoryAudienceScope.LIST -> clientapi.stories.v1.StoryAudienceScope.STORY_AUDIENCE_SCOPE_LIST
        org.elvefen.domain.stories.model.StoryAudienceScope.SELECTED -> clientapi.stories.v1.StoryAudienceScope.STORY_AUDIENCE_SCOPE_SELECTED
    }
}
