/*
 * Downloads every media item of one post through the job queue, watermarks it and saves it to the
 * gallery, publishing progress as sticky events along the way. enqueue turns the media list into
 * JSON and adds the job to a single queue. serialize and Factory round-trip the job through
 * persisted Data. onRun walks the items in order, skips any already stored and sends videos to
 * processVideo and images to processImage. Both write the shared mediaPercents map, which
 * calculateOverallPercent averages for each event; a thrown failure is rethrown so the retry rules
 * in onShouldRetry and onFailure apply.
 */
package org.elvefen.download.job

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent
import org.elvefen.domain.usecase.TrackActivityUseCase
import org.elvefen.download.MediaStoreChecker
import org.elvefen.download.events.ContentDownloadProgressEvent
import org.elvefen.download.models.ContentDownloadProgress
import org.elvefen.download.models.ContentDownloadStatus
import org.elvefen.download.models.DownloadMedia
import org.elvefen.video.export.ImageWatermarkUtil
import org.elvefen.video.export.VideoDownloadManager
import org.elvefen.video.export.VideoExportUtil
import org.elvefen.saveMedia
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.jobmanager.Data
import org.thoughtcrime.securesms.jobmanager.Job
import org.thoughtcrime.securesms.jobs.BaseJob
import org.thoughtcrime.securesms.push.SignalServiceNetworkAccess
import org.thoughtcrime.securesms.util.JsonUtils

/**
 * Signal Job for downloading content - images and videos are watermarked
 * and saved to the gallery.
 *
 * Progress updates are broadcast via [ContentDownloadProgressEvent] sticky
 * event so UI components can observe and display progress in real-time.
 * On successful completion, optionally calls the content view-track API.
 */
class ContentDownloadJob(
    parameters: Parameters,
    private val postId: Long,
    private val username: String,
    private val userId: Int,
    private val mediasJson: String,
    private val track: Boolean,
) : BaseJob(parameters) {

    /**
     * Resolved from Koin on first use only, and trackDownload checks track before touching it, so
     * the lookup happens only for tracked downloads that complete.
     */
    private val trackActivityUseCase: TrackActivityUseCase by lazy {
        KoinJavaComponent.get(TrackActivityUseCase::class.java)
    }

    /**
     * Stays 0 until onRun sets it from the deserialized list, so calculateOverallPercent returns 0
     * before then and onFailure can report a total of 0.
     */
    private var totalCount = 0
    /** Per-media download percentage (0-100). */
    private val mediaPercents = mutableMapOf<Int, Int>()

    companion object {
        // Used both as the log tag and as the value returned by getFactoryKey.
        const val KEY = "ContentDownloadJob"

        private const val TAG = KEY

        // Data keys written by serialize and read back by Factory.create; both sides must use the
        // same strings.
        private const val KEY_POST_ID = "post_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_MEDIAS_JSON = "medias_json"
        private const val KEY_TRACK = "track"

        /** Only one download at a time. */
        private const val QUEUE = "__CONTENT_DOWNLOAD__"

        // State codes delivered by the video download callback; processVideo maps -1 to FAILED, 1
        // to PROCESSING and any other value, 2 included, to DOWNLOADING.
        private const val STATE_PROCESSING = 1
        private const val STATE_ERROR = -1
        private const val STATE_COMPLETE = 2

        /** True if the latest sticky progress event shows a download in progress. */
        fun isActive(): Boolean {
            // The sticky event outlives the job, so a final COMPLETED, FAILED or
            // ALREADY_DOWNLOADED event makes this false; it reflects whichever post published
            // last, whatever its postId.
            val event = EventBus.getDefault().getStickyEvent(ContentDownloadProgressEvent::class.java)
            return event != null && (event.progress.status == ContentDownloadStatus.DOWNLOADING
                    || event.progress.status == ContentDownloadStatus.PROCESSING)
        }

        /** Cancel any in-progress download job. */
        fun cancel() {
            // Cancels every job in the shared queue; a running job sees this only through its
            // isCanceled checks between steps and inside the video callback.
            ApplicationDependencies.getJobManager().cancelAllInQueue(QUEUE)
        }

        /**
         * Enqueue a content download job.
         *
         * @param track True to call content view-track API on success.
         */
        fun enqueue(
            postId: Long,
            username: String,
            userId: Int,
            items: List<DownloadMedia>,
            track: Boolean = true,
        ) {
            // An empty list enqueues nothing and publishes no event.
            if (items.isEmpty()) return

            // The list is stored as a JSON string so it fits into the job's persisted Data; a
            // serialization error is logged and the job is not added.
            val mediasJson = try {
                JsonUtils.toJson(items)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to serialize medias", e)
                return
            }

            // The job waits for network, expires after two hours and gets at most three attempts.
            val parameters = Parameters.Builder()
                .addConstraint("NetworkConstraint")
                .setLifespan(TimeUnit.HOURS.toMillis(2))
                .setMaxAttempts(3)
                .setQueue(QUEUE)
                .build()

            ApplicationDependencies.getJobManager().add(
                ContentDownloadJob(parameters, postId, username, userId, mediasJson, track)
            )
        }

        // One client shared by all jobs, resolving hosts through the app's DNS; the 60 second read
        // timeout applies to each socket read, not the whole download.
        private val CLIENT = OkHttpClient.Builder()
            .dns(SignalServiceNetworkAccess.DNS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    override fun onRun() {
        // Unreadable JSON yields an empty list, so the job ends as a success without posting any
        // event.
        val medias = deserializeMedias(mediasJson)
        if (medias.isEmpty()) return

        totalCount = medias.size

        val MediaStore = MediaStoreChecker

        // Check if all already exist -> skip immediately
        if (MediaStore.allExist(context, postId, medias)) {
            // When every item is already stored, one ALREADY_DOWNLOADED event at 100% is the only
            // output: no work directory and no tracking call.
            publishProgress(
                ContentDownloadStatus.ALREADY_DOWNLOADED,
                percent = 100,
                completedCount = totalCount,
                totalCount = totalCount,
            )
            return
        }

        // Created before the try so the finally block can remove it on every exit path.
        val tempDir = createWorkDir()

        // Counts items done, including those skipped as already stored; a later exception reports
        // this number in the FAILED event.
        var completed = 0
        try {
            // Start
            publishProgress(
                ContentDownloadStatus.DOWNLOADING,
                percent = 0,
                completedCount = 0,
                totalCount = totalCount,
            )

            // Items run one at a time; index keys both mediaPercents and the MediaStoreChecker
            // file name.
            for ((index, media) in medias.withIndex()) {
                // Canceled: stop without reporting completion
                if (isCanceled) return

                // Skip if already in MediaStore
                if (MediaStore.exists(context, postId, index, media)) {
                    // A stored item counts as complete at 100% without an event of its own; the
                    // next published event includes it.
                    completed++
                    mediaPercents[index] = 100
                    continue
                }

                // Both handlers can return without saving, on an empty URL or, for images, on
                // cancellation, and the item is still marked 100 below.
                if (media.isVideo) {
                    processVideo(media, index)
                } else {
                    processImage(media, tempDir, index)
                }

                completed++
                mediaPercents[index] = 100

                // With four items, two at 100 and one at 50, the overall percent is 250 / 4 = 62.
                publishProgress(
                    ContentDownloadStatus.DOWNLOADING,
                    percent = calculateOverallPercent(),
                    completedCount = completed,
                    totalCount = totalCount,
                )
            }

            // Success
            publishProgress(
                ContentDownloadStatus.COMPLETED,
                percent = 100,
                completedCount = totalCount,
                totalCount = totalCount,
            )

            // Call content view-track API on success
            trackDownload()
        } catch (e: CancellationException) {
            // Cancellation ends the job quietly with no FAILED event; the finally block still
            // clears the work directory.
            Log.d(TAG, "Download cancelled for content: $postId")
        } catch (e: Exception) {
            Log.e(TAG, "Download failed for content: $postId", e)
            // The FAILED event carries the items completed so far; rethrowing hands the exception
            // to BaseJob, where onShouldRetry decides whether another attempt runs.
            publishProgress(
                ContentDownloadStatus.FAILED,
                percent = 0,
                completedCount = completed,
                totalCount = totalCount,
                error = e.message,
            )
            throw e
        } finally {
            // Removes any leftover image temp files; videos do not use this directory.
            tempDir.deleteRecursively()
        }
    }

    // ── Video processing ───────────────────────────────────────────────────────

    private fun processVideo(media: DownloadMedia, index: Int) {
        // The lambda given to ifEmpty returns from processVideo, so an empty URL skips the item.
        val remoteUrl = media.url.ifEmpty { return }
        val fileName = MediaStoreChecker.fileName(postId, index, media)

        // Blocks the job thread until the video is downloaded and watermarked, which keeps items
        // strictly sequential.
        runBlocking {
            VideoDownloadManager.downloadVideoWithWatermark(
                context = context,
                url = remoteUrl,
                filename = fileName,
                id = postId,
                username = username,
                callback = { state ->
                    if (isCanceled) {
                        // Stops the running export and skips the progress update for this
                        // callback.
                        VideoExportUtil.cancel()
                        return@downloadVideoWithWatermark
                    }
                    mediaPercents[index] = state.percent

                    val status = when (state.state) {
                        STATE_ERROR -> ContentDownloadStatus.FAILED
                        STATE_PROCESSING -> ContentDownloadStatus.PROCESSING
                        else -> ContentDownloadStatus.DOWNLOADING
                    }
                    val completed = mediaPercents.count { it.value >= 100 }

                    publishProgress(
                        status,
                        percent = calculateOverallPercent(),
                        completedCount = completed,
                        totalCount = totalCount,
                    )
                },
            )
        }
    }

    // ── Image processing ───────────────────────────────────────────────────────

    private fun processImage(media: DownloadMedia, tempDir: File, index: Int) {
        // An empty URL returns from processImage before any temp file is created.
        val remoteUrl = media.url.ifEmpty { return }
        val fileName = MediaStoreChecker.fileName(postId, index, media)
        // Both files live in the job's work directory; the wm_ prefix keeps the watermark output
        // apart from the raw download.
        val tempFile = File(tempDir, "$fileName.jpeg")
        val wmTempFile = File(tempDir, "wm_$fileName.jpeg")

        try {
            // Cancellation is checked before each stage; an early return still runs the finally
            // block.
            if (isCanceled) return

            // 1. Download to temp file so path-based APIs (addWatermark) work
            downloadFile(remoteUrl, tempFile)
            if (isCanceled) return

            // A downloaded image counts as half done: with two items, the first complete and this
            // one downloaded, the overall percent is (100 + 50) / 2 = 75.
            mediaPercents[index] = 50
            publishProgress(
                ContentDownloadStatus.PROCESSING,
                percent = calculateOverallPercent(),
                completedCount = mediaPercents.count { it.value >= 100 },
                totalCount = totalCount,
            )

            // 2. Add watermark
            ImageWatermarkUtil.addWatermark(
                context = context,
                inputPath = tempFile.absolutePath,
                outputPath = wmTempFile.absolutePath,
                username = username,
                userId = userId,
                config = ImageWatermarkUtil.WatermarkConfig(
                    position = ImageWatermarkUtil.Position.BOTTOM_RIGHT,
                    offsetX = 50,
                    offsetY = 50,
                    quality = 95,
                ),
            )
            // A cancel after watermarking skips the gallery save.
            if (isCanceled) return

            // 3. Save processed image to gallery
            context.saveMedia(
                fileName,
                wmTempFile.absolutePath
            )
        } finally {
            // Runs whether saving succeeds or throws; onRun also deletes the whole directory.
            tempFile.delete()
            wmTempFile.delete()
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    /** Download a URL to a local file via OkHttp (with Firebase Performance Monitoring). */
    private fun downloadFile(url: String, output: File) {
        val request = Request.Builder().url(url).build()
        // use closes the response on every path; a non-2xx code throws a plain Exception, which
        // onShouldRetry lets retry.
        FirebasePerfOkHttpClient.execute(CLIENT.newCall(request)).use { response ->
            if (!response.isSuccessful) throw Exception("Download failed: ${response.code}")
            val body = response.body ?: throw Exception("Empty response body")
            // Streams the body straight to the file rather than holding it in memory.
            FileOutputStream(output).use { fos -> body.byteStream().copyTo(fos) }
        }
    }

    /**
     * Averages per-item percents over totalCount; items not yet started have no map entry and
     * count as 0. With three items at 100 and 40, 140 / 3 = 46.67 truncates to 46.
     */
    private fun calculateOverallPercent(): Int {
        // Avoids dividing by zero before onRun sets totalCount.
        if (totalCount == 0) return 0
        val sum = mediaPercents.values.sum()
        return (sum.toFloat() / totalCount.toFloat()).toInt().coerceIn(0, 100)
    }

    // ── Progress publishing ───────────────────────────────────────────────────

    private fun publishProgress(
        status: ContentDownloadStatus,
        percent: Int,
        completedCount: Int,
        totalCount: Int,
        error: String? = null,
    ) {
        val progress = ContentDownloadProgress(
            postId = postId,
            status = status,
            overallPercent = percent,
            completedCount = completedCount,
            totalCount = totalCount,
            error = error,
        )
        // Posting sticky replaces the previous event of this type, so isActive and late
        // subscribers see only the newest state; postId in the payload lets observers tell posts
        // apart.
        EventBus.getDefault().postSticky(ContentDownloadProgressEvent(progress))
    }

    /** Report the download to the activity tracker. */
    private fun trackDownload() {
        // Factory reads a missing track key as true.
        if (!track) return
        try {
            // Blocks until the suspending use case returns; any exception it throws is swallowed
            // below.
            runBlocking {
                trackActivityUseCase("downloads", "post", postId)
            }
        } catch (e: Exception) {
            // Tracking is best-effort; failures are ignored
        }
    }

    /** Prepare a clean working directory for temp files. */
    private fun createWorkDir(): File {
        // One directory per postId, wiped first so files from an earlier attempt do not remain.
        val dir = File(context.cacheDir, "content_download_$postId")
        if (dir.exists()) dir.deleteRecursively()
        dir.mkdirs()
        return dir
    }

    // ── Serialization ──────────────────────────────────────────────────────────

    private fun deserializeMedias(json: String): List<DownloadMedia> {
        return try {
            // Reads into an array class because fromJson takes a Class, which keeps the element
            // type a generic List would lose.
            JsonUtils.fromJson(json, Array<DownloadMedia>::class.java).toList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to deserialize medias", e)
            emptyList()
        }
    }

    // ── Job overrides ──────────────────────────────────────────────────────────

    override fun onShouldRetry(e: Exception): Boolean {
        // IllegalArgumentException is never retried; any other exception is retried while attempts
        // remain.
        return e !is IllegalArgumentException
    }

    /**
     * Stores every constructor value except parameters so Factory.create can rebuild the same job.
     */
    override fun serialize(): Data {
        return Data.Builder()
            .putLong(KEY_POST_ID, postId)
            .putString(KEY_USERNAME, username)
            .putInt(KEY_USER_ID, userId)
            .putString(KEY_MEDIAS_JSON, mediasJson)
            .putBoolean(KEY_TRACK, track)
            .build()
    }

    override fun getFactoryKey(): String = KEY

    /**
     * Reports a completedCount of 0 regardless of progress; totalCount is 0 if onRun never set it.
     */
    override fun onFailure() {
        Log.w(TAG, "ContentDownloadJob failed for content: $postId, canceled=$isCanceled")
        publishProgress(
            ContentDownloadStatus.FAILED,
            percent = 0,
            completedCount = 0,
            totalCount = totalCount,
            error = "Download failed",
        )
    }

    // ── Factory ───────────────────────────────────────────────────────────────

    class Factory : Job.Factory<ContentDownloadJob> {
        /**
         * Only track has a default, true, so Data without that key still tracks the download.
         */
        override fun create(parameters: Parameters, data: Data): ContentDownloadJob {
            return ContentDownloadJob(
                parameters = parameters,
                postId = data.getLong(KEY_POST_ID),
                username = data.getString(KEY_USERNAME),
                userId = data.getInt(KEY_USER_ID),
                mediasJson = data.getString(KEY_MEDIAS_JSON),
                track = data.getBooleanOrDefault(KEY_TRACK, true),
            )
        }
    }
}
