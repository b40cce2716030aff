package org.elvefen.postuploader.job

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.elvefen.postuploader.models.PostUploadStatus
import org.signal.core.util.logging.Log

/**
 * Stores upload state for posts using SharedPreferences.
 * Allows resuming from the correct step.
 */
class PostUploadStateManager private constructor(context: Context) {

    /**
     * The application context is held because this instance is a process-wide singleton, so no
     * Activity or Service context is kept alive by it.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The constants follow the pipeline order, and shouldResumeFrom returns the first step not yet
     * finished.
     */
    enum class ResumePoint {
        UPLOAD,   // Need to upload files
        CONFIRM,  // Need to confirm files
        POLL      // Need to poll status
    }

    /**
     * Mark that all files have been uploaded
     */
    fun markUploadCompleted(postId: Long) {
        prefs.edit {
            putBoolean(KEY_UPLOAD_COMPLETED_PREFIX + postId, true)
            putLong(KEY_UPLOAD_TIMESTAMP_PREFIX + postId, System.currentTimeMillis())
        }
        Log.d(TAG, "Marked upload completed for post $postId")
    }

    /**
     * Mark that confirm-files call succeeded
     */
    fun markConfirmCompleted(postId: Long) {
        prefs.edit {
            putBoolean(KEY_CONFIRM_COMPLETED_PREFIX + postId, true)
        }
        Log.d(TAG, "Marked confirm completed for post $postId")
    }


    /**
     * Check if file has been uploaded (within 3 days)
     */
    fun isFileUploaded(postId: Long, filePath: String): Boolean {
        // A missing key reads as 0, meaning the file was never marked uploaded.
        val uploadTime = prefs.getLong(getFileUploadKey(postId, filePath), 0L)
        if (uploadTime == 0L) return false

        // Example: marked two days ago gives 172,800,000 ms elapsed, which is under 259,200,000,
        // so the upload is reused.
        val elapsed = System.currentTimeMillis() - uploadTime
        return elapsed < UPLOAD_REUSE_THRESHOLD
    }

    /**
     * Mark file as uploaded
     */
    fun markFileUploaded(postId: Long, filePath: String) {
        prefs.edit {
            putLong(getFileUploadKey(postId, filePath), System.currentTimeMillis())
        }
    }

    /**
     * Store the last confirmed byte offset for a file.
     */
    fun saveFileOffset(postId: Long, filePath: String, offset: Long) {
        prefs.edit { putLong(getFileOffsetKey(postId, filePath), offset) }
    }

    /**
     * Get the last confirmed byte offset for a file.
     * Returns 0 if no offset has been saved.
     */
    fun getFileOffset(postId: Long, filePath: String): Long =
        prefs.getLong(getFileOffsetKey(postId, filePath), 0L)

    /**
     * Clear the saved offset for a specific file.
     */
    fun clearFileOffset(postId: Long, filePath: String) {
        prefs.edit { remove(getFileOffsetKey(postId, filePath)) }
    }

    /**
     * The key holds the hash of the path rather than the path, so its length stays bounded for any
     * path.
     */
    private fun getFileOffsetKey(postId: Long, filePath: String): String =
        KEY_FILE_OFFSET_PREFIX + postId + "_" + filePath.hashCode()

    // ─── Upload status persistence ────────────────────────────────────────────

    /**
     * Persist the upload status into SharedPreferences.
     */
    fun saveStatus(postId: Long, status: PostUploadStatus) {
        prefs.edit { putString(KEY_STATUS_PREFIX + postId, status.name) }
    }

    // ─── Job retry counter ────────────────────────────────────────────────────

    /**
     * Increments the counter and returns the new count.
     * Returns 1 on first call, 2 on second, etc.
     */
    fun incrementJobRetryCount(postId: Long): Int {
        // A missing counter reads as 0, so the first call stores and returns 1.
        val count = prefs.getInt(KEY_JOB_RETRY_COUNT_PREFIX + postId, 0) + 1
        prefs.edit { putInt(KEY_JOB_RETRY_COUNT_PREFIX + postId, count) }
        Log.d(TAG, "Job retry count for post $postId: $count/$MAX_JOB_RETRIES")
        return count
    }

    fun getJobRetryCount(postId: Long): Int =
        prefs.getInt(KEY_JOB_RETRY_COUNT_PREFIX + postId, 0)

    /**
     * With MAX_JOB_RETRIES at 30, this becomes true once the 30th increment has been recorded.
     */
    fun shouldFailPermanently(postId: Long): Boolean =
        getJobRetryCount(postId) >= MAX_JOB_RETRIES

    // ─── Cleanup ──────────────────────────────────────────────────────────────

    /**
     * Clear all state for post
     */
    fun clearPostState(postId: Long) {
        Log.d(TAG, "Clearing state for post $postId")
        // All removals share one edit, so they are applied together.
        prefs.edit {
            remove(KEY_UPLOAD_COMPLETED_PREFIX + postId)
            remove(KEY_CONFIRM_COMPLETED_PREFIX + postId)
            remove(KEY_UPLOAD_TIMESTAMP_PREFIX + postId)
            remove(KEY_STATUS_PREFIX + postId)
            remove(KEY_JOB_RETRY_COUNT_PREFIX + postId)
            // File offsets and file-upload markers are per-filePath keys and are not cleared here.
        }
    }

    // ─── Private ──────────────────────────────────────────────────────────────

    private fun getFileUploadKey(postId: Long, filePath: String): String {
        return KEY_FILE_UPLOADED_PREFIX + postId + "_" + filePath.hashCode()
    }

    /**
     * Check if all files have been marked as uploaded
     */
    private fun isUploadCompleted(postId: Long): Boolean {
        return prefs.getBoolean(KEY_UPLOAD_COMPLETED_PREFIX + postId, false)
    }

    private fun isConfirmCompleted(postId: Long): Boolean =
        prefs.getBoolean(KEY_CONFIRM_COMPLETED_PREFIX + postId, false)

    /**
     * Determine which step the upload of a post should resume from
     */
    fun shouldResumeFrom(postId: Long): ResumePoint {
        val uploadCompleted = isUploadCompleted(postId)
        val confirmCompleted = isConfirmCompleted(postId)
        // Upload is checked first, so a set confirm flag without the upload flag still resumes at
        // UPLOAD.
        val point = when {
            !uploadCompleted -> ResumePoint.UPLOAD
            !confirmCompleted -> ResumePoint.CONFIRM
            else -> ResumePoint.POLL
        }
        Log.d(TAG, "Post $postId: upload=$uploadCompleted, confirm=$confirmCompleted \u2192 $point")
        return point
    }

    companion object {
        private val TAG: String = PostUploadStateManager::class.java.toString()

        private const val PREFS_NAME = "post_upload_state"

        // Keys for state persistence
        private const val KEY_UPLOAD_COMPLETED_PREFIX = "upload_completed_"
        private const val KEY_CONFIRM_COMPLETED_PREFIX = "confirm_completed_"
        private const val KEY_UPLOAD_TIMESTAMP_PREFIX = "upload_timestamp_"
        private const val KEY_FILE_UPLOADED_PREFIX = "file_uploaded_"
        private const val KEY_FILE_OFFSET_PREFIX = "file_offset_"
        private const val KEY_STATUS_PREFIX = "status_"
        private const val KEY_JOB_RETRY_COUNT_PREFIX = "job_retry_count_"

        // Max number of job retries before failing permanently
        private const val MAX_JOB_RETRIES = 30

        // 3 days
        private const val UPLOAD_REUSE_THRESHOLD = 3 * 24 * 60 * 60 * 1000L // 259,200,000ms

        /**
         * Volatile makes an instance published by one thread visible to the unlocked read in other
         * threads.
         */
        @Volatile
        private var INSTANCE: PostUploadStateManager? = null

        fun getInstance(context: Context): PostUploadStateManager {
            val current = INSTANCE
            // The second read under the lock stops two racing threads from each creating an
            // instance; only the first caller's context is ever used.
            return current ?: synchronized(this) {
                val locked = INSTANCE
                locked ?: PostUploadStateManager(context).also {
                    INSTANCE = it
                }
            }
        }
    }
}
