/*
 * Runs a background job that uploads a post's local files, confirms the post with the server, then
 * polls until the server reports processing is done, posting sticky progress events as it goes.
 * Progress is kept in PostUploadStateManager under the postId: which files are uploaded, per-file
 * byte offsets, which phases are complete, and a job retry count. This lets a restarted job resume
 * at UPLOAD, CONFIRM or POLL instead of starting over. serialize and Factory.create must use the
 * same keys and formats to rebuild the constructor arguments. Every exception raised in
 * executeUpload raises the retry count before it is rethrown, and onShouldRetry decides which
 * exceptions end the job.
 */
package org.elvefen.postuploader.job

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.elvefen.domain.usecase.post_upload.ConfirmPostUseCase
import org.elvefen.domain.usecase.post_upload.GetPostStatusUseCase
import org.elvefen.domain.usecase.post_upload.UploadFileUseCase
import org.elvefen.postuploader.core.ResultPostUpload
import org.elvefen.postuploader.events.PostUploadProgressEvent
import org.elvefen.postuploader.models.FileProgress
import org.elvefen.postuploader.models.FileType
import org.elvefen.postuploader.models.FileUploadStatus
import org.elvefen.postuploader.models.PostConfirmRequest
import org.elvefen.postuploader.models.PostInitiateResponse
import org.elvefen.postuploader.models.PostUploadProgress
import org.elvefen.postuploader.models.PostUploadStatus
import org.elvefen.postuploader.tus_io.TusPermanentUploadException
import org.thoughtcrime.securesms.jobmanager.Data
import org.thoughtcrime.securesms.jobmanager.Job
import org.thoughtcrime.securesms.jobs.BaseJob
import org.thoughtcrime.securesms.util.JsonUtils

/**
 * JobManager job for background post uploads with resume support.
 * Uploads files, confirms post, and polls processing status.
 */
class PostUploadJob(
    parameters: Parameters,
    private val postId: Long,
    private val uploadResponse: String,
    private val filePaths: List<String>,
    private val fileTypes: List<String>,
    private val fileUuids: List<String>,
    private val coverFilePath: String,
    private val uploadFileUseCase: UploadFileUseCase,
    private val confirmPostUseCase: ConfirmPostUseCase,
    private val getPostStatusUseCase: GetPostStatusUseCase
) : BaseJob(parameters) {

    /**
     * Created on first use from the job's context; every read and write below is keyed by postId.
     */
    private val stateManager: PostUploadStateManager by lazy {
        PostUploadStateManager.getInstance(context)
    }

    /**
     * The three lists are stored as JSON strings and read back by Factory.deserializeStringList.
     * uploadResponse is already JSON, produced in enqueue.
     */
    override fun serialize(): Data {
        return Data.Builder()
            .putLong(KEY_POST_ID, postId)
            .putString(KEY_UPLOAD_RESPONSE, uploadResponse)
            .putString(KEY_FILE_PATHS, JsonUtils.toJson(filePaths))
            .putString(KEY_FILE_TYPES, JsonUtils.toJson(fileTypes))
            .putString(KEY_FILE_UUIDS, JsonUtils.toJson(fileUuids))
            .putString(KEY_COVER_FILE_PATH, coverFilePath)
            .build()
    }

    override fun getFactoryKey(): String = KEY

    /**
     * Clears all saved state for the post and deletes each listed path that still exists,
     * including the cover. distinct stops a cover that is also in filePaths from being handled
     * twice, and empty paths are skipped. It then publishes FAILED at 0%.
     */
    override fun onFailure() {
        warn(TAG, "Job failed permanently for post: $postId")

        stateManager.clearPostState(postId)

        // Clean up the cover photo and any remaining files
        val filesToDelete = (filePaths + listOf(coverFilePath)).distinct()
        filesToDelete.forEach { path ->
            if (path.isNotEmpty()) {
                File(path).let { file -> if (file.exists()) { file.delete(); log(TAG, "Cleaned up file on failure: ${file.name}") } }
            }
        }

        publishProgress(
            createProgress(PostUploadStatus.FAILED, 0, "Upload failed permanently")
        )
    }

    override fun onRun() {
        log(TAG, "Starting upload for post: $postId")

        if (isCanceled) {
            log(TAG, "Job was cancelled before starting")
            return
        }

        // This persisted retry count is separate from the JobManager attempt limit set in enqueue.
        // IllegalArgumentException is used because onShouldRetry returns false for it, so no
        // further attempt is made.
        if (stateManager.shouldFailPermanently(postId)) {
            log(TAG, "Max job retries reached, failing permanently")
            stateManager.saveStatus(postId, PostUploadStatus.FAILED)
            publishProgress(
                createProgress(PostUploadStatus.FAILED, 0, "Upload failed after multiple retries")
            )
            stateManager.clearPostState(postId)
            throw IllegalArgumentException("Upload failed after multiple retries")
        }

        // The state manager picks the phase to start from, based on the completion marks recorded
        // by earlier attempts.
        val resumePoint = stateManager.shouldResumeFrom(postId)
        log(TAG, "Resuming from: $resumePoint")

        executeUpload(resumePoint)
    }

    /**
     * The require checks throw IllegalArgumentException, which is not retried. fileUuids may be
     * empty, for example when it was deserialized from the "[]" default, and then upload URLs are
     * chosen by MIME type. For example, 3 paths, 3 types and 0 UUIDs passes, but 3 paths with 2
     * UUIDs fails.
     */
    private fun executeUpload(resumePoint: PostUploadStateManager.ResumePoint) {
        try {
            require(filePaths.isNotEmpty()) { "File paths cannot be empty" }
            require(filePaths.size == fileTypes.size) { "File paths and types size mismatch" }
            if (fileUuids.isNotEmpty()) {
                require(filePaths.size == fileUuids.size) { "File paths and UUIDs size mismatch" }
            }

            // Parsing happens inside the try, so malformed JSON also raises the retry count.
            val response = JsonUtils.fromJson(uploadResponse, PostInitiateResponse::class.java)

            // Each branch runs the remaining phases in order. A phase records its own completion,
            // so a later attempt starts at the first phase that has not finished.
            when (resumePoint) {
                PostUploadStateManager.ResumePoint.UPLOAD -> {
                    uploadFiles(response)
                    confirmUpload()
                    pollStatus()
                }
                PostUploadStateManager.ResumePoint.CONFIRM -> {
                    log(TAG, "Skipping upload - already completed")
                    confirmUpload()
                    pollStatus()
                }
                PostUploadStateManager.ResumePoint.POLL -> {
                    log(TAG, "Skipping upload and confirm - already completed")
                    pollStatus()
                }
            }

            // Saved state is cleared only after every remaining phase has succeeded.
            stateManager.clearPostState(postId)
            publishProgress(createProgress(PostUploadStatus.COMPLETED, 100))
            log(TAG, "Upload completed for post: $postId")

        } catch (e: Exception) {
            // This includes the InterruptedException thrown on cancellation and exceptions that
            // onShouldRetry will not retry.
            warn(TAG, "Upload failed, incrementing retry count", e)
            stateManager.incrementJobRetryCount(postId)
            throw e
        }
    }

    /**
     * Sums the sizes of the files still on disk, then uploads each path in order, skipping paths
     * already marked as uploaded.
     */
    private fun uploadFiles(response: PostInitiateResponse) {
        publishProgress(createProgress(PostUploadStatus.UPLOADING, 0))
        stateManager.saveStatus(postId, PostUploadStatus.UPLOADING)

        val fileProgressList = mutableListOf<FileProgress>()

        var totalBytes = 0L

        log(TAG, "file size ${filePaths.size}")

        // Every file still on disk counts toward the total used for percentages, matching the
        // bytes that skipped files add to uploadedBytes below.
        filePaths.forEach { filePath ->
            val file = File(filePath)
            if (file.exists()) {
                totalBytes += file.length()
            }

        }

// Safety fallback
        if (totalBytes <= 0L) totalBytes = 1L

        // Holds the bytes of finished files; the progress callback adds the bytes sent so far for
        // the current file. For example, with totalBytes 1000, a finished 400-byte file and 150
        // bytes sent of the next, the result is (550/1000)*100 = 55%. Files uploaded in an earlier
        // attempt are usually deleted, so they add 0 to both sums.
        var uploadedBytes = 0L

        // Cancellation is only checked between files, not while a file is uploading.
        filePaths.forEachIndexed { index, filePath ->
            if (isCanceled) {
                log(TAG, "Upload cancelled by user")
                throw InterruptedException("Upload cancelled")
            }

            val file = File(filePath)

            // Every iteration that does not throw appends exactly one entry to fileProgressList,
            // either here or below. That keeps each list position equal to its file index, which
            // the update after a successful upload relies on.
            if (stateManager.isFileUploaded(postId, filePath)) {
                log(TAG, "Skipping already uploaded file: ${file.name}")
                val size = if (file.exists()) file.length() else 0L
                uploadedBytes += size
                fileProgressList.add(
                    FileProgress(
                        fileName = file.name,
                        fileId = file.name,
                        fileType = FileType.PHOTO,
                        status = FileUploadStatus.COMPLETED,
                        progress = 100,
                        totalBytes = size
                    )
                )
                return@forEachIndexed
            }

            // A missing file that was never marked as uploaded ends the job, because
            // IllegalArgumentException is not retried.
            if (!file.exists()) throw IllegalArgumentException("File not found: ${file.name}")
            if (!file.canRead()) throw IllegalArgumentException("File not readable: ${file.name}")

            val mimeType = fileTypes.getOrNull(index) ?: "image/jpeg"
            // A missing URL throws a plain Exception, which onShouldRetry treats as retryable.
            val uploadUrl = getUploadUrl(response, index)
                ?: throw Exception("No upload URL for: ${file.name}")

            val progress = FileProgress(
                fileName = file.name,
                fileId = file.name,
                fileType = FileType.PHOTO,
                status = FileUploadStatus.UPLOADING,
                progress = 0,
                totalBytes = file.length()
            )

            fileProgressList.add(progress)

            // The offset getter and saver let an interrupted transfer continue from the last saved
            // byte. onRetrying reports only bytes from finished files, because the current file's
            // partial progress is not known there.
            val result = uploadFileUseCase(
                uploadUrl = uploadUrl,
                file = file,
                contentType = mimeType,
                onProgress = { bytesUploaded, _ ->
                    val currentBytes = uploadedBytes + bytesUploaded
                    val overallProgress =
                        ((currentBytes.toFloat() / totalBytes) * 100).toInt()

                    publishProgress(
                        createProgress(
                            PostUploadStatus.UPLOADING,
                            overallProgress,
                            filesProgress = fileProgressList
                        )
                    )
                },
                onRetrying = {
                    val currentProgress =
                        ((uploadedBytes.toFloat() / totalBytes) * 100).toInt()

                    publishProgress(
                        createProgress(
                            PostUploadStatus.RETRYING,
                            currentProgress,
                            "Reconnecting..."
                        )
                    )
                },
                getLocalOffset = { stateManager.getFileOffset(postId, filePath) },
                saveLocalOffset = { offset ->
                    stateManager.saveFileOffset(postId, filePath, offset)
                }
            )

            // The file is marked as uploaded and its offset cleared before it is deleted. A
            // restart after the deletion therefore skips the path instead of failing with file not
            // found.
            when (result) {
                is ResultPostUpload.Success -> {
                    uploadedBytes += file.length()

                    stateManager.markFileUploaded(postId, filePath)
                    stateManager.clearFileOffset(postId, filePath)

                    fileProgressList[index] = progress.copy(
                        status = FileUploadStatus.COMPLETED,
                        progress = 100
                    )

                    // The cover file is kept after upload
                    if (filePath != coverFilePath) {
                        // The cover file is left on disk after a successful upload. Only onFailure
                        // removes it.
                        file.delete()
                    }
                    log(TAG, "File uploaded and deleted: ${file.name}")
                }

                is ResultPostUpload.Error -> throw result.exception
                else -> throw Exception("Unexpected result")
            }
        }

        // Records that the upload phase is done, so a later attempt can go straight to
        // confirmation.
        stateManager.markUploadCompleted(postId)
    }

    /**
     * runBlocking waits for the suspending use case on the job's thread. Success records that
     * confirmation is done. An Error rethrows its exception for onShouldRetry to classify.
     */
    private fun confirmUpload() {
        publishProgress(createProgress(PostUploadStatus.CONFIRMING, 100))
        stateManager.saveStatus(postId, PostUploadStatus.CONFIRMING)

        val result = runBlocking { confirmPostUseCase(PostConfirmRequest(postId)) }

        if (result is ResultPostUpload.Success) {
            stateManager.markConfirmCompleted(postId)
            log(TAG, "Confirm success")
        } else if (result is ResultPostUpload.Error) {
            throw result.exception
        } else {
            throw Exception("Unexpected result")
        }
    }

    /**
     * Sleeps before every check, including the first, for up to MAX_POLL_ATTEMPTS × POLL_INTERVAL
     * = 30 × 10 s = 300 s. The loop returns on a Success whose status is neither 2 nor 8. Error
     * results, or those two status values, lead to another attempt.
     */
    private fun pollStatus() {
        publishProgress(createProgress(PostUploadStatus.PROCESSING, 100))
        stateManager.saveStatus(postId, PostUploadStatus.PROCESSING)

        for (attempt in 0 until MAX_POLL_ATTEMPTS) {
            // Cancellation is checked both before and after the sleep, so a cancel during the
            // 10-second wait is caught before the next request.
            if (isCanceled) {
                log(TAG, "Polling cancelled by user")
                throw InterruptedException("Polling cancelled")
            }

            try {
                Thread.sleep(POLL_INTERVAL)
            } catch (e: InterruptedException) {
                log(TAG, "Sleep interrupted")
                throw e
            }

            if (isCanceled) {
                log(TAG, "Polling cancelled after sleep")
                throw InterruptedException("Polling cancelled")
            }

            val result = runBlocking { getPostStatusUseCase(postId) }

            if (result is ResultPostUpload.Success) {
                val status = result.data.status
                if (status != 2 && status != 8) {
                    log(TAG, "Post processing completed successfully")
                    return
                }
            }

            log(TAG, "Polling status: ${attempt + 1}/$MAX_POLL_ATTEMPTS")
        }

        // This exception is not retried, so a timeout ends the job.
        throw PostProcessingTimeoutException("Processing timeout after 30 attempts")
    }

    /**
     * When a UUID is present, the URL comes from the photo target with the same id. Otherwise it
     * is chosen by MIME type. For example, "video/mp4" maps to the video URL, JPEG maps to the
     * video cover URL, and any other type maps to the music URL.
     */
    private fun getUploadUrl(response: PostInitiateResponse, index: Int): String? {
        val uuid = fileUuids.getOrNull(index) ?: ""
        val mimeType = fileTypes.getOrNull(index) ?: ""

        return if (uuid.isNotEmpty()) {
            response.uploadTargets?.photos
                ?.firstOrNull { it.id == uuid }
                ?.uploadUrl
                ?.also { log(TAG, "Matched photo UUID $uuid to upload URL") }
                ?: run {
                    warn(TAG, "No upload URL found for photo UUID: $uuid")
                    null
                }
        } else {
            when (mimeType) {
                "image/jpeg", "image/jpg" -> response.uploadTargets?.video?.cover?.uploadUrl
                "video/mp4" -> response.uploadTargets?.video?.uploadUrl
                else -> response.uploadTargets?.music?.url
            }
        }
    }

    private fun createProgress(
        status: PostUploadStatus,
        progress: Int,
        error: String? = null,
        filesProgress: List<FileProgress> = emptyList()
    ) = PostUploadProgress(
        postId = postId,
        status = status,
        overallProgress = progress,
        filesProgress = filesProgress,
        errorMessage = error
    )

    /**
     * postSticky keeps the latest event, so a subscriber that registers later still receives the
     * current state.
     */
    private fun publishProgress(progress: PostUploadProgress) {
        EventBus.getDefault().postSticky(PostUploadProgressEvent(progress))
    }

    /**
     * Timeouts, permanent TUS errors and validation failures end the job. Any other exception lets
     * JobManager try again within its attempt limit.
     */
    override fun onShouldRetry(e: Exception): Boolean {
        return when (e) {
            is PostProcessingTimeoutException -> false
            is TusPermanentUploadException -> false
            is IllegalArgumentException -> false
            else -> true
        }
    }

    class Factory(
        private val uploadFileUseCase: UploadFileUseCase,
        private val confirmPostUseCase: ConfirmPostUseCase,
        private val getPostStatusUseCase: GetPostStatusUseCase
    ) : Job.Factory<PostUploadJob> {

        /**
         * The UUID and cover keys use defaults, so stored data that lacks them still produces a
         * job, with no UUIDs and an empty cover path.
         */
        override fun create(parameters: Parameters, data: Data): PostUploadJob {
            return PostUploadJob(
                parameters = parameters,
                postId = data.getLong(KEY_POST_ID),
                uploadResponse = data.getString(KEY_UPLOAD_RESPONSE),
                filePaths = deserializeStringList(data.getString(KEY_FILE_PATHS)),
                fileTypes = deserializeStringList(data.getString(KEY_FILE_TYPES)),
                fileUuids = deserializeStringList(data.getStringOrDefault(KEY_FILE_UUIDS, "[]")),
                coverFilePath = data.getStringOrDefault(KEY_COVER_FILE_PATH, ""),
                uploadFileUseCase = uploadFileUseCase,
                confirmPostUseCase = confirmPostUseCase,
                getPostStatusUseCase = getPostStatusUseCase
            )
        }

        /**
         * If the text is not a JSON array, it is split on commas and blank entries are dropped.
         * For example, "a,,b" becomes [a, b].
         */
        private fun deserializeStringList(json: String): List<String> {
            return try {
                JsonUtils.fromJson(json, Array<String>::class.java).toList()
            } catch (_: Exception) {
                json.split(",").filter { it.isNotBlank() }
            }
        }
    }

    companion object {
        const val KEY = "PostUploadJob"
        const val QUEUE = "__POST_UPLOAD__"

        private const val KEY_POST_ID = "post_id"
        private const val KEY_UPLOAD_RESPONSE = "upload_response"
        private const val KEY_FILE_PATHS = "file_paths"
        private const val KEY_FILE_TYPES = "file_types"
        private const val KEY_FILE_UUIDS = "file_uuids"
        private const val KEY_COVER_FILE_PATH = "cover_file_path"

        /**
         * Wait in milliseconds between status checks, which is 10 s.
         */
        private const val POLL_INTERVAL = 10_000L
        private const val MAX_POLL_ATTEMPTS = 30

        private const val TAG = "PostUploadJob"

        /**
         * Builds and returns the job without submitting it to a JobManager.
         */
        fun enqueue(
            postId: Long,
            uploadResponse: PostInitiateResponse,
            filePaths: List<String>,
            fileTypes: List<String>,
            fileUuids: List<String>,
            coverFilePath: String = "",
            uploadFileUseCase: UploadFileUseCase,
            confirmPostUseCase: ConfirmPostUseCase,
            getPostStatusUseCase: GetPostStatusUseCase
        ): PostUploadJob {
            // The job waits for the network constraint, expires after one day, is allowed at most
            // 3 attempts, and shares a named queue with other post uploads.
            val parameters = Parameters.Builder()
                .addConstraint("NetworkConstraint")
                .setLifespan(TimeUnit.DAYS.toMillis(1))
                .setMaxAttempts(3)
                .setQueue(QUEUE)
                .build()

            // The response is serialized once here and kept as a string, so serialize can store it
            // unchanged.
            val responseJson = JsonUtils.toJson(uploadResponse)

            return PostUploadJob(
                parameters = parameters,
                postId = postId,
                uploadResponse = responseJson,
                filePaths = filePaths,
                fileTypes = fileTypes,
                fileUuids = fileUuids,
                coverFilePath = coverFilePath,
                uploadFileUseCase = uploadFileUseCase,
                confirmPostUseCase = confirmPostUseCase,
                getPostStatusUseCase = getPostStatusUseCase
            )
        }
    }
}
