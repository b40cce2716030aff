/*
 * Runs one story post as a persisted background job: upload the media file if there is one,
 * publish the draft, then poll the new segment until it reaches a final status. Each step writes a
 * StoryUploadState for the story's clientToken to StoryUploadStore, so other code can follow
 * progress by reading that store. The job's fields are written to Data by serialize and read back
 * by Factory.create, so a restored job rebuilds the same draft. Whether a thrown exception is
 * retried is decided by onShouldRetry, and onFailure writes the final Failed state.
 */
package org.elvefen.stories_v2.upload

import android.util.Base64
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.koin.java.KoinJavaComponent
import org.elvefen.data.stories.repository.toDomain
import org.elvefen.data.stories.repository.toProto
import org.elvefen.domain.stories.model.SegmentStatus
import org.elvefen.domain.stories.model.StoryAudience
import org.elvefen.domain.stories.model.StoryAudienceScope
import org.elvefen.domain.stories.model.StoryDraft
import org.elvefen.domain.stories.model.StoryKind
import org.elvefen.domain.stories.model.StoryRateLimitException
import org.elvefen.domain.stories.model.StorySettings
import org.elvefen.domain.stories.model.StoryTextPayload
import org.elvefen.domain.stories.model.StoryUploadTargets
import org.elvefen.domain.stories.model.StoryValidationException
import org.elvefen.domain.stories.usecase.GetSegmentStatusUseCase
import org.elvefen.domain.stories.usecase.PublishStoryUseCase
import org.elvefen.domain.stories.usecase.UploadStoryMediaUseCase
import org.elvefen.postuploader.tus_io.TusPermanentUploadException
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.jobmanager.Data
import org.thoughtcrime.securesms.jobmanager.Job
import org.thoughtcrime.securesms.jobs.BaseJob
import org.thoughtcrime.securesms.util.JsonUtils

/**
 * Every constructor value is also a serialized key, so a new field needs a matching put in
 * serialize, a read in Factory.create and a key constant, or it is lost when the job is restored.
 */
class StoryUploadJob(
    parameters: Parameters,
    private val clientToken: String,
    private val kind: StoryKind,
    private val filePath: String,
    private val contentType: String,
    private val mediaId: String,
    private val uploadUrl: String,
    private val caption: String?,
    private val audienceScope: StoryAudienceScope,
    private val audienceListId: String?,
    private val selectedUserIds: List<String>,
    private val excludeUserIds: List<String>,
    private val ttlHours: Int,
    private val textPayload: StoryTextPayload?,
    private val allowReplies: Boolean,
    private val allowDownload: Boolean
) : BaseJob(parameters) {

    /**
     * The use cases and store are fetched from Koin lazily, on first use inside onRun or emit, so
     * building or restoring the job does not need them to be registered yet.
     */
    private val uploadUseCase: UploadStoryMediaUseCase by lazy { KoinJavaComponent.get(UploadStoryMediaUseCase::class.java) }
    private val publishUseCase: PublishStoryUseCase by lazy { KoinJavaComponent.get(PublishStoryUseCase::class.java) }
    private val statusUseCase: GetSegmentStatusUseCase by lazy { KoinJavaComponent.get(GetSegmentStatusUseCase::class.java) }
    private val store: StoryUploadStore by lazy { KoinJavaComponent.get(StoryUploadStore::class.java) }

    /**
     * Not serialized, so a job rebuilt by Factory gets the time it was rebuilt, and every state
     * this instance emits carries that same value.
     */
    private val createdAtMs: Long = System.currentTimeMillis()
    /**
     * mediaUri stays null because the media is referred to by mediaId, which is passed to the
     * publish use case separately.
     */
    private val draft: StoryDraft by lazy {
        StoryDraft(
            clientToken = clientToken,
            kind = kind,
            mediaUri = null,
            caption = caption,
            textPayload = textPayload,
            audience = StoryAudience(
                scope = audienceScope,
                listId = audienceListId,
                selectedUserIds = selectedUserIds,
                excludeUserIds = excludeUserIds
            ),
            ttlHours = ttlHours,
            settings = StorySettings(allowReplies = allowReplies, allowDownload = allowDownload)
        )
    }

    /**
     * Null caption, list id and text payload are stored as "", and Factory.create turns "" back
     * into null, so a real empty string cannot be told apart from null.
     */
    override fun serialize(): Data {
        return Data.Builder()
            .putString(KEY_CLIENT_TOKEN, clientToken)
            .putString(KEY_KIND, kind.name)
            .putString(KEY_FILE_PATH, filePath)
            .putString(KEY_CONTENT_TYPE, contentType)
            .putString(KEY_MEDIA_ID, mediaId)
            .putString(KEY_UPLOAD_URL, uploadUrl)
            .putString(KEY_CAPTION, caption ?: "")
            .putString(KEY_AUDIENCE_SCOPE, audienceScope.name)
            .putString(KEY_AUDIENCE_LIST_ID, audienceListId ?: "")
            .putString(KEY_SELECTED_IDS, JsonUtils.toJson(selectedUserIds))
            .putString(KEY_EXCLUDE_IDS, JsonUtils.toJson(excludeUserIds))
            .putLong(KEY_TTL_HOURS, ttlHours.toLong())
            .putString(KEY_TEXT_PAYLOAD, encodeTextPayload(textPayload))
            .putBoolean(KEY_ALLOW_REPLIES, allowReplies)
            .putBoolean(KEY_ALLOW_DOWNLOAD, allowDownload)
            .build()
    }

    override fun getFactoryKey(): String = KEY

    /**
     * States are emitted in the order Uploading, Publishing, Processing and then Published or
     * Failed, and any step may end the run early.
     */
    override fun onRun() {
        // Returning here ends the run without emitting any state.
        if (isCanceled) {
            log(TAG, "Cancelled before start: $clientToken")
            return
        }
        runBlocking {
            // An empty filePath means there is no media to send, so the upload is skipped and the
            // draft is published at once.
            if (filePath.isNotEmpty()) {
                val file = File(filePath)
                // A missing or unreadable file emits Failed and returns normally instead of
                // throwing, so the job counts as done, is not retried and never publishes.
                if (!file.exists() || !file.canRead()) {
                    warn(TAG, "Story media not found, failing upload: $filePath")
                    emit(StoryUploadStatus.Failed("Story media not found"))
                    return@runBlocking
                }
                // Emitting 0 first shows the upload as started before the use case sends its first
                // progress callback.
                emit(StoryUploadStatus.Uploading(0f))
                uploadUseCase(uploadUrl, filePath, contentType) { progress ->
                    emit(StoryUploadStatus.Uploading(progress))
                }
            }
            emit(StoryUploadStatus.Publishing)
            // An empty mediaId becomes null so publishing does not link to any uploaded media.
            val resolvedMediaId = mediaId.ifEmpty { null }
            // Exceptions from upload or publish leave runBlocking and onRun, and onShouldRetry
            // then decides whether to retry.
            val segmentId = publishUseCase(draft, resolvedMediaId)
            emit(StoryUploadStatus.Processing)
            val final = pollSegmentStatus(segmentId)
            // UNKNOWN, returned when polling runs out of attempts, falls into the else branch and
            // is emitted as Published, just like an accepted status.
            when (final) {
                SegmentStatus.REJECTED ->
                    emit(StoryUploadStatus.Failed("Story rejected by moderation"))
                SegmentStatus.FAILED,
                SegmentStatus.EXPIRED -> emit(StoryUploadStatus.Failed("Story processing failed"))
                else -> emit(StoryUploadStatus.Published(segmentId))
            }
            log(TAG, "Published story $clientToken -> segment $segmentId")
        }
    }

    // Polls until the segment reaches a terminal status; gives UNKNOWN once the attempts run out.
    private suspend fun pollSegmentStatus(segmentId: String): SegmentStatus {
        // With 40 attempts and 2500 ms between them, polling waits at least 100 seconds before
        // giving up, not counting the time the status calls take.
        repeat(MAX_POLL_ATTEMPTS) {
            // Cancellation is checked before each wait, and the InterruptedException is listed in
            // onShouldRetry as not retryable, so a cancelled poll ends the job.
            if (isCanceled) {
                throw InterruptedException("Cancelled during status poll: $clientToken")
            }
            // The wait comes before the first query, so the first status is asked for 2.5 s after
            // publishing.
            delay(POLL_INTERVAL_MS)
            // A failed status call is treated like a non-terminal status, and the loop simply
            // tries again on the next attempt.
            val status = runCatching { statusUseCase(segmentId) }.getOrNull()
            if (status != null && status.isTerminal()) {
                return status
            }
        }
        return SegmentStatus.UNKNOWN
    }

    /**
     * Called once the job ends without success, so the last state in the store becomes a generic
     * Failed message.
     */
    override fun onFailure() {
        warn(TAG, "Job failed permanently: $clientToken")
        emit(StoryUploadStatus.Failed("Upload failed"))
    }

    /**
     * Errors marked as argument, state, permanent upload, validation, rate limit or cancellation
     * problems stop the job. Any other exception, for example an I/O error, is retried up to the
     * three attempts set in enqueue.
     */
    override fun onShouldRetry(e: Exception): Boolean {
        return when (e) {
            is IllegalArgumentException,
            is IllegalStateException,
            is TusPermanentUploadException,
            is StoryValidationException,
            is StoryRateLimitException,
            is InterruptedException -> false
            else -> true
        }
    }

    /**
     * Each call stores a whole new state rather than changing only the status. For example, a text
     * story with an empty filePath always has a null localUri.
     */
    private fun emit(status: StoryUploadStatus) {
        store.put(
            StoryUploadState(
                clientToken = clientToken,
                status = status,
                localUri = filePath.ifEmpty { null },
                isVideo = kind == StoryKind.VIDEO,
                caption = caption,
                createdAt = createdAtMs
            )
        )
    }

    /**
     * Missing or unreadable values fall back to defaults: a bad kind becomes PHOTO, a bad scope
     * FOLLOWERS, TTL 24 hours, replies allowed and downloads not allowed.
     */
    class Factory : Job.Factory<StoryUploadJob> {
        override fun create(parameters: Parameters, data: Data): StoryUploadJob {
            return StoryUploadJob(
                parameters = parameters,
                clientToken = data.getStringOrDefault(KEY_CLIENT_TOKEN, ""),
                kind = runCatching { StoryKind.valueOf(data.getStringOrDefault(KEY_KIND, StoryKind.PHOTO.name)) }.getOrDefault(StoryKind.PHOTO),
                filePath = data.getStringOrDefault(KEY_FILE_PATH, ""),
                contentType = data.getStringOrDefault(KEY_CONTENT_TYPE, ""),
                mediaId = data.getStringOrDefault(KEY_MEDIA_ID, ""),
                uploadUrl = data.getStringOrDefault(KEY_UPLOAD_URL, ""),
                caption = data.getStringOrDefault(KEY_CAPTION, "").ifEmpty { null },
                audienceScope = runCatching { StoryAudienceScope.valueOf(data.getStringOrDefault(KEY_AUDIENCE_SCOPE, StoryAudienceScope.FOLLOWERS.name)) }.getOrDefault(StoryAudienceScope.FOLLOWERS),
                audienceListId = data.getStringOrDefault(KEY_AUDIENCE_LIST_ID, "").ifEmpty { null },
                selectedUserIds = parseList(data.getStringOrDefault(KEY_SELECTED_IDS, "[]")),
                excludeUserIds = parseList(data.getStringOrDefault(KEY_EXCLUDE_IDS, "[]")),
                ttlHours = data.getLongOrDefault(KEY_TTL_HOURS, 24).toInt(),
                textPayload = decodeTextPayload(data.getStringOrDefault(KEY_TEXT_PAYLOAD, "")),
                allowReplies = data.getBooleanOrDefault(KEY_ALLOW_REPLIES, true),
                allowDownload = data.getBooleanOrDefault(KEY_ALLOW_DOWNLOAD, false)
            )
        }

        /**
         * A malformed JSON array gives an empty list, so a damaged audience list quietly becomes
         * empty instead of failing the restore.
         */
        private fun parseList(json: String): List<String> {
            return try { JsonUtils.fromJson(json, Array<String>::class.java).toList() } catch (_: Exception) { emptyList() }
        }
    }

    companion object {
        /**
         * Returned by getFactoryKey, so the Factory registered under this key is the one that
         * restores the job.
         */
        const val KEY = "StoryUploadJob"
        const val QUEUE = "__STORY_UPLOAD__"
        private const val TAG = "StoryUploadJob"
        private const val POLL_INTERVAL_MS = 2500L
        private const val MAX_POLL_ATTEMPTS = 40
        private const val KEY_CLIENT_TOKEN = "client_token"
        private const val KEY_KIND = "kind"
        private const val KEY_FILE_PATH = "file_path"
        private const val KEY_CONTENT_TYPE = "content_type"
        private const val KEY_MEDIA_ID = "media_id"
        private const val KEY_UPLOAD_URL = "upload_url"
        private const val KEY_CAPTION = "caption"
        private const val KEY_AUDIENCE_SCOPE = "audience_scope"
        private const val KEY_AUDIENCE_LIST_ID = "audience_list_id"
        private const val KEY_SELECTED_IDS = "selected_ids"
        private const val KEY_EXCLUDE_IDS = "exclude_ids"
        private const val KEY_TTL_HOURS = "ttl_hours"
        private const val KEY_TEXT_PAYLOAD = "text_payload"
        private const val KEY_ALLOW_REPLIES = "allow_replies"
        private const val KEY_ALLOW_DOWNLOAD = "allow_download"

        /**
         * The job waits for the network constraint, expires after one day and is tried at most
         * three times. It is added to the JobManager before being returned.
         */
        fun enqueue(draft: StoryDraft, targets: StoryUploadTargets, filePath: String, contentType: String): StoryUploadJob {
            val params = Parameters.Builder()
                .addConstraint("NetworkConstraint")
                .setLifespan(TimeUnit.DAYS.toMillis(1))
                .setMaxAttempts(3)
                .setQueue(QUEUE)
                .build()
            val job = StoryUploadJob(
                parameters = params,
                clientToken = draft.clientToken,
                kind = draft.kind,
                filePath = filePath,
                contentType = contentType,
                mediaId = targets.mediaId,
                uploadUrl = targets.uploadUrl,
                caption = draft.caption,
                audienceScope = draft.audience.scope,
                audienceListId = draft.audience.listId,
                selectedUserIds = draft.audience.selectedUserIds,
                excludeUserIds = draft.audience.excludeUserIds,
                ttlHours = draft.ttlHours,
                textPayload = draft.textPayload,
                allowReplies = draft.settings.allowReplies,
                allowDownload = draft.settings.allowDownload
            )
            ApplicationDependencies.getJobManager().add(job)
            return job
        }

        /**
         * The payload is encoded as protobuf and then as Base64 with NO_WRAP, so the stored string
         * has no line breaks. A null payload is stored as "".
         */
        private fun encodeTextPayload(payload: StoryTextPayload?): String {
            return payload?.let { Base64.encodeToString(it.toProto().encode(), Base64.NO_WRAP) } ?: ""
        }

        /**
         * Reverses encodeTextPayload, and any Base64, protobuf or mapping error gives null, so a
         * bad value restores as a story with no text payload.
         */
        private fun decodeTextPayload(encoded: String): StoryTextPayload? {
            if (encoded.isEmpty()) return null
            return runCatching {
                val bytes = Base64.decode(encoded, Base64.NO_WRAP)
                clientapi.stories.v1.StoryTextPayload.ADAPTER.decode(bytes).toDomain()
            }.getOrNull()
        }
    }
}
