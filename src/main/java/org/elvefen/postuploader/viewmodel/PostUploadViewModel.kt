/*
 * Turns picked media into a post. One video or a set of images is processed into files under the
 * app's files directory. A post-initiate request is built from those files, the user's post
 * settings and the snapped aspect ratios, and its answer is published on initiateResult. A caller
 * that gets a success response passes it to enqueuePostUploadJob, which reads the file paths kept
 * in plain fields and hands them to a background upload job. So enqueueing must follow the
 * processMediaAndPublish run that filled those fields, and cleanupFiles clears them only while the
 * upload queue is empty.
 */
package org.elvefen.postuploader.viewmodel

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.elvefen.domain.usecase.post_upload.ConfirmPostUseCase
import org.elvefen.domain.usecase.post_upload.GetPostStatusUseCase
import org.elvefen.domain.usecase.post_upload.InitiatePostUseCase
import org.elvefen.domain.usecase.post_upload.UploadFileUseCase
import org.elvefen.postuploader.core.ResultPostUpload
import org.elvefen.postuploader.job.PostUploadJob
import org.elvefen.postuploader.models.PhotoInitiate
import org.elvefen.postuploader.models.PostInitiateRequest
import org.elvefen.postuploader.models.PostInitiateResponse
import org.elvefen.postuploader.models.PostSettings
import org.elvefen.postuploader.models.VideoCover
import org.elvefen.postuploader.models.VideoInitiate
import org.elvefen.postuploader.util.ImagePostProcessor
import org.elvefen.postuploader.util.VideoPostProcessor
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.mediasend.Media
import org.thoughtcrime.securesms.util.MediaUtil

class PostUploadViewModel(
    application: Application,
    private val initiatePostUseCase: InitiatePostUseCase,
    private val uploadFileUseCase: UploadFileUseCase,
    private val confirmPostUseCase: ConfirmPostUseCase,
    private val getPostStatusUseCase: GetPostStatusUseCase
) : AndroidViewModel(application) {

    /**
     * Null means no initiate has run since creation or clearAllState; initiatePost sets Loading
     * before calling the use case, then replaces it with the use case's result.
     */
    private val _initiateResult = MutableStateFlow<ResultPostUpload<PostInitiateResponse>?>(null)
    val initiateResult = _initiateResult.asStateFlow()

    private val _postSettings = MutableStateFlow(PostSettingsState())
    val postSettings = _postSettings.asStateFlow()

    private val _processingState = MutableStateFlow<MediaProcessingState>(MediaProcessingState.Idle)
    val processingState = _processingState.asStateFlow()

    /**
     * processMediaAndPublish checks this to drop a second publish while one is still running.
     */
    fun isProcessing() = _processingState.value is MediaProcessingState.Processing

    /**
     * These three fields are filled by processing and read later by enqueuePostUploadJob. A
     * non-empty photo list selects the photo branch there, so the video path must clear it. Each
     * pair holds the file path first and the photo uuid second.
     */
    private var coverImagePath: String? = null
    private var compiledVideoPath: String? = null
    private val photoPathsWithUuids = mutableListOf<Pair<String, String>>()

    fun setVisibleStatus(status: Int) {
        _postSettings.value = _postSettings.value.copy(visibleStatus = status)
    }

    fun toggleAiGenerated() {
        _postSettings.value = _postSettings.value.copy(aiGenerated = !_postSettings.value.aiGenerated)
    }

    fun toggleAdultContent() {
        _postSettings.value = _postSettings.value.copy(adultContent = !_postSettings.value.adultContent)
    }

    fun toggleCommentAvailable() {
        _postSettings.value = _postSettings.value.copy(commentAvailable = !_postSettings.value.commentAvailable)
    }

    fun toggleAllowDownload() {
        _postSettings.value = _postSettings.value.copy(allowDownload = !_postSettings.value.allowDownload)
    }

    /**
     * Only the first item's mime type picks the branch; with a video first, the other items are
     * ignored. An empty list makes first() throw, and the generic catch turns that into an Error
     * state carrying the exception message.
     */
    fun processMediaAndPublish(media: List<Media>, description: String) {
        if (isProcessing()) return
        _processingState.value = MediaProcessingState.Processing

        viewModelScope.launch {
            try {
                val isVideo = MediaUtil.isVideo(media.first().mimeType)

                if (isVideo) {
                    processVideoAndInitiate(media.first(), description)
                } else {
                    processImagesAndInitiate(media, description)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Media processing failed", e)
                _processingState.value = MediaProcessingState.Error(
                    e.message ?: "Media processing failed"
                )
            }
        }
    }

    private suspend fun processVideoAndInitiate(media: Media, description: String) {
        val context = getApplication<Application>()
        val result = VideoPostProcessor.process(
            context = context,
            media = media,
            cacheDir = context.filesDir
        )

        // Clearing leftover photos from an earlier run makes enqueuePostUploadJob take its video
        // branch.
        photoPathsWithUuids.clear()
        compiledVideoPath = result.videoFile.absolutePath
        coverImagePath = result.coverFile?.absolutePath

        val videoWidth = result.width
        val videoHeight = result.height
        // Example: 1080x1920 gives 0.5625, which matches "9:16" exactly.
        val aspectRatio = calculateAspectRatio(videoWidth, videoHeight)

        Log.d(TAG, "Video dimensions: ${videoWidth}x$videoHeight, ratio: $aspectRatio")

        val request = PostInitiateRequest(
            // 2 = video post
            type = 2,
            contentType = "video/mp4",
            description = description,
            visibleStatus = _postSettings.value.visibleStatus,
            video = VideoInitiate(
                sizeByte = result.videoFile.length(),
                aspectRatio = aspectRatio,
                width = videoWidth,
                height = videoHeight,
                cover = VideoCover(
                    sizeByte = result.coverFile?.length() ?: 0L,
                    aspectRatio = aspectRatio,
                    contentType = "image/jpeg"
                )
            ),
            settings = buildPostSettings()
        )

        initiatePost(request)
    }

    private suspend fun processImagesAndInitiate(
        media: List<Media>,
        description: String
    ) {
        val context = getApplication<Application>()
        // Image decoding and writing run on the IO dispatcher, off the main thread.
        val processedPhotos = withContext(Dispatchers.IO) {
            ImagePostProcessor.processImages(context, media.map { it.uri }, context.filesDir)
        }

        if (processedPhotos.isEmpty()) {
            _processingState.value = MediaProcessingState.Error("No valid photos to upload")
            return
        }

        photoPathsWithUuids.clear()
        photoPathsWithUuids.addAll(processedPhotos.map { Pair(it.path, it.uuid) })

        // Dimensions come from the media item at the same index. A missing item yields 0, which
        // calculateAspectRatio maps to "1:1".
        val photoInitiates = photoPathsWithUuids.mapIndexedNotNull { index, (path, uuid) ->
            val file = File(path)
            // A processed file that no longer exists is left out of the request.
            if (!file.exists()) return@mapIndexedNotNull null
            PhotoInitiate(
                id = uuid,
                sizeByte = file.length(),
                aspectRatio = calculateAspectRatio(
                    media.getOrNull(index)?.width ?: 0,
                    media.getOrNull(index)?.height ?: 0
                )
            )
        }

        // Keeps the kept paths in step with photoInitiates, so the job uploads exactly the photos
        // the server was told about.
        photoPathsWithUuids.removeAll { (path, _) -> !File(path).exists() }

        if (photoInitiates.isEmpty()) {
            _processingState.value = MediaProcessingState.Error("No valid photos to upload")
            return
        }

        val request = PostInitiateRequest(
            // 1 = photo post
            type = 1,
            contentType = "image/jpeg",
            description = description,
            visibleStatus = _postSettings.value.visibleStatus,
            photos = photoInitiates,
            settings = buildPostSettings()
        )

        initiatePost(request)
    }

    /**
     * Reached only after processing succeeds. State returns to Idle whether the answer is a
     * success or a failure.
     */
    private suspend fun initiatePost(request: PostInitiateRequest) {
        _initiateResult.value = ResultPostUpload.Loading
        val result = initiatePostUseCase(request)
        _initiateResult.value = result
        // Processing ends with the answer, so a refused post (e.g. past the post limit) can be published again.
        _processingState.value = MediaProcessingState.Idle
    }

    /**
     * Builds three parallel lists in which one index describes one file. For photos, the first
     * photo doubles as the cover. For video, the order is video then cover, each with an empty
     * uuid; e.g. filePaths [video, cover], types [video/mp4, image/jpeg], uuids ["", ""]. With no
     * cover file, the cover path is "".
     */
    fun enqueuePostUploadJob(response: PostInitiateResponse) {
        val filePaths = mutableListOf<String>()
        val contentTypes = mutableListOf<String>()
        val photoUuids = mutableListOf<String>()

        val coverImagePath: String
        if (photoPathsWithUuids.isNotEmpty()) {
            coverImagePath = photoPathsWithUuids.first().first
            photoPathsWithUuids.forEach { (path, uuid) ->
                filePaths.add(path)
                contentTypes.add("image/jpeg")
                photoUuids.add(uuid)
            }
        } else {
            coverImagePath = this.coverImagePath ?: ""
            compiledVideoPath?.let {
                filePaths.add(it)
                contentTypes.add("video/mp4")
                photoUuids.add("")
            }
            this.coverImagePath?.let {
                filePaths.add(it)
                contentTypes.add("image/jpeg")
                photoUuids.add("")
            }
        }

        // Written before the emptiness check, so the cover path is stored even when no job is
        // enqueued.
        saveCoverPathForUpload(response.postId, coverImagePath)

        // With nothing to upload, no job is added.
        if (filePaths.isNotEmpty()) {
            val job = PostUploadJob.enqueue(
                postId = response.postId,
                uploadResponse = response,
                filePaths = filePaths,
                fileTypes = contentTypes,
                fileUuids = photoUuids,
                coverFilePath = coverImagePath,
                uploadFileUseCase = uploadFileUseCase,
                confirmPostUseCase = confirmPostUseCase,
                getPostStatusUseCase = getPostStatusUseCase
            )
            ApplicationDependencies.getJobManager().add(job)
        }
    }

    /**
     * Stored under a key built from the post id in the "post_upload" preferences; apply() writes
     * asynchronously.
     */
    private fun saveCoverPathForUpload(postId: Long, coverPath: String) {
        getApplication<Application>()
            .getSharedPreferences("post_upload", Context.MODE_PRIVATE)
            .edit()
            .putString("cover_path_$postId", coverPath)
            .apply()
    }

    /**
     * Resets only the exposed flows. The file fields stay until cleanupFiles runs.
     */
    fun clearAllState() {
        _initiateResult.value = null
        _postSettings.value = PostSettingsState()
        _processingState.value = MediaProcessingState.Idle
    }

    /**
     * Returns without touching anything while upload work is queued, because the job reads these
     * files by path.
     */
    fun cleanupFiles() {
        if (isPostUploadJobRunning()) return
        photoPathsWithUuids.forEach { (path, _) -> File(path).delete() }
        compiledVideoPath?.let { File(it).delete() }
        photoPathsWithUuids.clear()
        compiledVideoPath = null
        coverImagePath = null
    }

    private fun isPostUploadJobRunning(): Boolean {
        val jobManager = ApplicationDependencies.getJobManager()
        // areQueuesEmpty returns false when the upload queue still holds jobs.
        return !jobManager.areQueuesEmpty(setOf(PostUploadJob.QUEUE))
    }

    private fun buildPostSettings(): PostSettings {
        val state = _postSettings.value
        return PostSettings(
            commentAvailable = state.commentAvailable,
            allowDownload = state.allowDownload,
            aiGenerated = state.aiGenerated,
            adultContent = state.adultContent
        )
    }

    /**
     * Snaps width/height to the nearest label in STANDARD_ASPECT_RATIOS by absolute difference.
     * Example: 1200x1000 is 1.2; it is 0.05 from 1.25, 0.133 from 1.3333 and 0.2 from 1.0, so the
     * result is "5:4". On a tie, minByOrNull keeps the first entry in list order. A zero or
     * negative side yields "1:1".
     */
    private fun calculateAspectRatio(width: Int, height: Int): String {
        if (width <= 0 || height <= 0) {
            return DEFAULT_ASPECT_RATIO
        }

        val actualRatio = width.toDouble() / height

        // Null is possible only for an empty list; the fallback covers that case.
        return STANDARD_ASPECT_RATIOS.minByOrNull { (ratio, _) ->
            kotlin.math.abs(actualRatio - ratio)
        }?.second ?: DEFAULT_ASPECT_RATIO
    }

    companion object {
        private const val TAG = "PostUploadViewModel"
        private const val DEFAULT_ASPECT_RATIO = "1:1"

        /**
         * Each pair is a width-over-height value with the label sent to the server.
         */
        private val STANDARD_ASPECT_RATIOS = listOf(
            1.0 to "1:1",
            0.8 to "4:5",
            1.25 to "5:4",
            0.5625 to "9:16",
            1.7778 to "16:9",
            0.75 to "3:4",
            1.3333 to "4:3",
            0.4286 to "9:21",
            2.3333 to "21:9"
        )
    }
}
