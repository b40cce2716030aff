package org.elvefen.utils

import android.app.Activity
import android.content.ContentResolver
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * Detects screenshots while the owner is resumed.
 *
 * Uses Activity.ScreenCaptureCallback on API 34+ and, on all versions, a
 * MediaStore observer that checks new images by file name and resolution.
 */
class ScreenshotDetector private constructor(
    contentResolver: ContentResolver?,
    activity: Activity?,
    private var onScreenshotTaken: (() -> Unit)?
) : DefaultLifecycleObserver {

    companion object {
        private const val TAG = "ScreenshotDetector"

        /**
         * Projection for API 29+, without the deprecated _data column.
         */
        @RequiresApi(Build.VERSION_CODES.Q)
        private val PROJECTION_Q = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
        )

        /**
         * Projection for API < 29.
         */
        private val PROJECTION_LEGACY = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
        )

        /**
         * Internationalized screenshot keywords for filename detection.
         */
        private val SCREENSHOT_KEYWORDS = listOf(
            // English variants
            "screenshot", "screen_shot", "screen_capture", "screencapture",
            // Chinese
            "截图", "截屏",
            // German
            "bildschirmfoto",
            // Russian
            "скриншот",
            // Spanish/Portuguese
            "captura",
            // Japanese
            "スクリーンショット",
            // Korean
            "스크린샷"
        )

        /**
         * On API 34+ both mechanisms can report the same screenshot. canTrigger drops any second
         * report that comes within 2000 ms of a trigger.
         */
        private const val COOLDOWN_MS = 2000L
        /**
         * With INITIAL_DELAY_MS and MAX_RETRY_COUNT, a change is checked at 200, 500, 800 and 1100
         * ms after the notification, then dropped.
         */
        private const val RETRY_DELAY_MS = 300L
        private const val MAX_RETRY_COUNT = 3
        private const val INITIAL_DELAY_MS = 200L
        /**
         * An image stamped up to 5 s before startTimeMs still counts as new. With startTimeMs =
         * 100000, a stamp of 96000 passes and 94000 is too old.
         */
        private const val TIME_TOLERANCE_MS = 5000L
        /**
         * The tolerance is relative to the screen dimension, so a 1080 px screen width accepts
         * image widths from 972 to 1188.
         */
        private const val SIZE_TOLERANCE = 0.1f  // 10% tolerance for screen size match

        /**
         * Fragment extension to attach screenshot detection.
         */
        @MainThread
        fun Fragment.detectScreenshots(onScreenshotTaken: () -> Unit): ScreenshotDetector {
            val detector = ScreenshotDetector(
                context?.contentResolver,
                activity,
                onScreenshotTaken
            )
            // Detection is tied to the view lifecycle and ends with the view. viewLifecycleOwner
            // throws when the fragment has no view, so call this only after the view is created.
            viewLifecycleOwner.lifecycle.addObserver(detector)
            return detector
        }

        /**
         * AppCompatActivity extension to attach screenshot detection.
         */
        @MainThread
        fun AppCompatActivity.detectScreenshots(onScreenshotTaken: () -> Unit): ScreenshotDetector {
            val detector = ScreenshotDetector(
                contentResolver,
                this,
                onScreenshotTaken
            )
            lifecycle.addObserver(detector)
            return detector
        }
    }

    // ==================== State Management ====================

    @Volatile
    private var isDetecting = false

    @Volatile
    private var isDestroyed = false

    // ==================== Weak References ====================

    private val contentResolverRef = WeakReference(contentResolver)
    /**
     * Weak so this observer does not hold the Activity or resolver strongly. Every use must handle
     * a cleared reference.
     */
    private val activityRef = WeakReference(activity)

    // ==================== Timing State ====================

    private var lastTriggerTimeMs = 0L
    /**
     * Reset on every resume and every trigger. Images older than this, less the tolerance, are
     * ignored, and the fallback query starts from it.
     */
    private var startTimeMs = 0L
    private var pendingRetryCount = 0

    // Last URI handed to a check, used to skip duplicate notifications
    private var lastCheckedUri: Uri? = null

    // ==================== Detection Mechanisms ====================

    private var contentObserver: ContentObserver? = null

    // Holds an Activity.ScreenCaptureCallback (API 34+)
    private var screenCaptureCallback: Any? = null

    // ==================== Handler & Threading ====================

    private val handler = Handler(Looper.getMainLooper())

    // ==================== Cached Values ====================

    private var screenWidth = 0
    private var screenHeight = 0

    // ==================== Lifecycle Methods ====================

    override fun onResume(owner: LifecycleOwner) {
        startDetecting()
    }

    override fun onPause(owner: LifecycleOwner) {
        stopDetecting()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        cleanup()
        // isDestroyed already blocks a restart, and removal also drops the lifecycle's reference
        // to this observer.
        owner.lifecycle.removeObserver(this)
    }

    // ==================== Core Detection ====================

    @MainThread
    private fun startDetecting() {
        if (isDestroyed || isDetecting) {
            return
        }

        isDetecting = true
        // Screenshots taken while paused are not reported after resume, because they are older
        // than this start time.
        startTimeMs = System.currentTimeMillis()
        pendingRetryCount = 0
        lastCheckedUri = null

        // Cache screen size
        cacheScreenSize()

        // On API 34+ both mechanisms run, and the cooldown collapses their double report into one
        // trigger.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startDetectingApi34()
        }
        startDetectingLegacy()

        logDebug("Detection started")
    }

    /**
     * The size stays at 0 when the Activity is gone, so the resolution check always fails.
     */
    private fun cacheScreenSize() {
        val act = activityRef.get() ?: return
        // Uses maximum window bounds on API 30+ and full display size before that. The match
        // accepts either orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = act.windowManager.maximumWindowMetrics
            screenWidth = metrics.bounds.width()
            screenHeight = metrics.bounds.height()
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            act.windowManager.defaultDisplay.getRealMetrics(metrics)
            screenWidth = metrics.widthPixels
            screenHeight = metrics.heightPixels
        }
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun startDetectingApi34() {
        val act = activityRef.get() ?: return
        if (act.isFinishing || act.isDestroyed) {
            return
        }

        val callback = Activity.ScreenCaptureCallback {
            if (canTrigger()) {
                logDebug("Screenshot detected (API 34+)")
                trigger()
            }
        }
        screenCaptureCallback = callback

        try {
            // The main executor keeps this callback on the same thread that owns the timing state.
            act.registerScreenCaptureCallback(act.mainExecutor, callback)
        } catch (e: Exception) {
            logError("Failed to register ScreenCaptureCallback", e)
            screenCaptureCallback = null
        }
    }

    private fun startDetectingLegacy() {
        if (contentObserver != null) {
            return
        }

        val resolver = contentResolverRef.get() ?: return

        // The observer is built on the main-looper handler, so onChange and every check run on the
        // main thread.
        contentObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                if (uri != null && canTrigger()) {
                    handleMediaChange(uri)
                }
            }
        }

        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        try {
            // Descendants are included so that per-image URIs under the collection also notify.
            resolver.registerContentObserver(uri, true, contentObserver!!)
        } catch (e: Exception) {
            logError("Failed to register ContentObserver", e)
            contentObserver = null
        }
    }

    @MainThread
    private fun stopDetecting() {
        if (!isDetecting) {
            return
        }

        isDetecting = false
        // Drops checks still queued by handleMediaChange and by retries.
        handler.removeCallbacksAndMessages(null)
        pendingRetryCount = 0
        lastCheckedUri = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            unregisterApi34Callback()
        }

        unregisterLegacyObserver()

        logDebug("Detection stopped")
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private fun unregisterApi34Callback() {
        val act = activityRef.get()
        val callback = screenCaptureCallback as? Activity.ScreenCaptureCallback

        // Unregistering is skipped on a destroyed Activity, but the reference is cleared in any
        // case.
        if (act != null && callback != null && !act.isDestroyed) {
            try {
                act.unregisterScreenCaptureCallback(callback)
            } catch (_: Exception) {
                // Ignore
            }
        }
        screenCaptureCallback = null
    }

    private fun unregisterLegacyObserver() {
        val resolver = contentResolverRef.get()
        val observer = contentObserver

        if (resolver != null && observer != null) {
            try {
                resolver.unregisterContentObserver(observer)
            } catch (_: Exception) {
                // Ignore
            }
        }
        contentObserver = null
    }

    @MainThread
    private fun cleanup() {
        if (isDestroyed) {
            return
        }

        isDestroyed = true
        stopDetecting()
        // Dropping the callback releases what it captured, and any later trigger invokes nothing.
        onScreenshotTaken = null

        logDebug("Cleanup done")
    }

    // ==================== Detection Logic ====================

    /**
     * Returns true while detecting and once the cooldown period has passed.
     */
    private fun canTrigger(): Boolean {
        // lastTriggerTimeMs starts at 0, so the first report always passes the cooldown.
        return !isDestroyed && isDetecting &&
                (System.currentTimeMillis() - lastTriggerTimeMs) > COOLDOWN_MS
    }

    /**
     * Resets the detection state and notifies the callback.
     */
    private fun trigger() {
        // Moving the start time forward stops the fallback query, and recording the trigger time
        // stops the age check, from matching the same screenshot again once the cooldown ends.
        startTimeMs = System.currentTimeMillis()
        lastTriggerTimeMs = startTimeMs
        pendingRetryCount = 0
        lastCheckedUri = null
        // Pending checks for every URI are cancelled once a trigger fires.
        handler.removeCallbacksAndMessages(null)
        onScreenshotTaken?.invoke()
    }

    private fun handleMediaChange(uri: Uri) {
        // Check duplicate
        if (uri == lastCheckedUri && pendingRetryCount > 0) {
            return
        }

        lastCheckedUri = uri
        pendingRetryCount = 0

        // Check after a short delay
        handler.postDelayed({ checkForScreenshot(uri) }, INITIAL_DELAY_MS)
    }

    /**
     * Check if a screenshot was taken (with retry mechanism).
     */
    private fun checkForScreenshot(uri: Uri) {
        // Re-checked because stop, cleanup or a trigger may have happened during the delay.
        if (!canTrigger()) {
            return
        }

        val resolver = contentResolverRef.get() ?: return

        var isScreenshot = false

        try {
            isScreenshot = queryAndCheck(resolver, uri)
        } catch (e: Exception) {
            // A failed query counts as no match and is retried like one.
            logError("Query failed", e)
        }

        if (isScreenshot) {
            logDebug("Screenshot detected (legacy)")
            trigger()
        } else if (pendingRetryCount < MAX_RETRY_COUNT) {
            // Retry after a delay
            pendingRetryCount++
            handler.postDelayed({ checkForScreenshot(uri) }, RETRY_DELAY_MS)
        } else {
            // Max retries reached, reset state
            pendingRetryCount = 0
            lastCheckedUri = null
        }
    }

    /**
     * Query the MediaStore and check if result matches screenshot criteria.
     * Returns true if a screenshot was detected.
     */
    private fun queryAndCheck(resolver: ContentResolver, uri: Uri): Boolean {
        val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) PROJECTION_Q else PROJECTION_LEGACY

        // First try direct query on the notified URI
        resolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && isScreenshot(cursor)) {
                return true
            }
        }

        // Fallback: check the newest images added since detection started
        val baseUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        val selection = "${MediaStore.Images.Media.DATE_ADDED} >= ?"
        // DATE_ADDED is in seconds, so startTimeMs = 12345 gives "12" and rows added earlier in
        // that same second also match.
        val selectionArgs = arrayOf((startTimeMs / 1000).toString())

        resolver.query(baseUri, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
            var checked = 0
            // Only the three newest rows since the start time are examined.
            while (cursor.moveToNext() && checked < 3) {
                if (isScreenshot(cursor)) {
                    return true
                }
                checked++
            }
        }

        return false
    }

    /**
     * Checks whether the current cursor row looks like a screenshot taken
     * since detection started.
     */
    private fun isScreenshot(cursor: Cursor): Boolean {
        // A missing column or NULL value becomes 0, which the checks below treat as unknown.
        val dateAdded = cursor.getLongOrNull(MediaStore.Images.Media.DATE_ADDED) ?: 0L
        val dateTaken = cursor.getLongOrNull(MediaStore.Images.Media.DATE_TAKEN) ?: 0L
        val width = cursor.getIntOrNull(MediaStore.Images.Media.WIDTH) ?: 0
        val height = cursor.getIntOrNull(MediaStore.Images.Media.HEIGHT) ?: 0

        // Relative path followed by the file name, or the full path before API 29
        val path = buildString {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cursor.getStringOrNull(MediaStore.Images.Media.RELATIVE_PATH)?.let { append(it) }
                cursor.getStringOrNull(MediaStore.Images.Media.DISPLAY_NAME)?.let { append(it) }
            } else {
                @Suppress("DEPRECATION")
                cursor.getStringOrNull(MediaStore.Images.Media.DATA)?.let { append(it) }
            }
        }

        // Check 1: Is it new enough? DATE_TAKEN is in milliseconds, DATE_ADDED in seconds;
        // an image without a timestamp counts as new.
        val timestampMs = if (dateTaken > 0) dateTaken else dateAdded * 1000L
        // A timestamp of 0 means unknown, and such an image is never too old.
        val tooOld = timestampMs > 0 &&
                (timestampMs < startTimeMs - TIME_TOLERANCE_MS || timestampMs <= lastTriggerTimeMs)

        if (tooOld) {
            return false
        }

        // Check 2: Is path or filename a screenshot?
        val matchesKeyword = path.isNotEmpty() && SCREENSHOT_KEYWORDS.any { path.contains(it, ignoreCase = true) }
        if (matchesKeyword) {
            return true
        }

        // Check 3: Does resolution match screen size? (fallback)
        return isMatchingScreenSize(width, height)
    }

    /**
     * Screen size matching with tolerance, in either orientation.
     */
    private fun isMatchingScreenSize(width: Int, height: Int): Boolean {
        fun withinTolerance(actual: Int, expected: Int): Boolean {
            return abs(actual - expected).toFloat() / expected <= SIZE_TOLERANCE
        }

        // An unknown screen or image size never matches. This also keeps the division in
        // withinTolerance away from zero.
        if (screenWidth <= 0 || screenHeight <= 0 || width <= 0 || height <= 0) {
            return false
        }

        // Check portrait
        val portraitMatch = withinTolerance(width, screenWidth) && withinTolerance(height, screenHeight)

        // Check landscape
        val landscapeMatch = withinTolerance(width, screenHeight) && withinTolerance(height, screenWidth)

        return portraitMatch || landscapeMatch
    }

    // ==================== Logging ====================

    // Debug logging is disabled.
    private fun logDebug(message: String) {
    }

    private fun logError(message: String, e: Exception) {
        Log.e(TAG, message, e)
    }
}

/**
 * getColumnIndex gives -1 for a column not in the projection. That case and SQL NULL both return
 * null instead of throwing.
 */
internal fun Cursor.getStringOrNull(columnName: String): String? {
    val index = getColumnIndex(columnName)
    return if (index >= 0 && !isNull(index)) getString(index) else null
}

internal fun Cursor.getLongOrNull(columnName: String): Long? {
    val index = getColumnIndex(columnName)
    return if (index >= 0 && !isNull(index)) getLong(index) else null
}

internal fun Cursor.getIntOrNull(columnName: String): Int? {
    val index = getColumnIndex(columnName)
    return if (index >= 0 && !isNull(index)) getInt(index) else null
}
