/*
 * Downloads a video from a URL into a local MP4 file and reports progress through a callback
 * tagged with the caller's id. A URL that looks like a plain MP4 is streamed straight to disk.
 * Anything else is treated as an HLS playlist: a master playlist is narrowed to its
 * highest-bandwidth variant, and each segment of the media playlist is downloaded in turn to a
 * temporary .ts file. Each segment's audio is split into a temporary .aac file, and both are
 * remuxed into one MediaMuxer with timestamps shifted segment by segment. Every HTTP call is
 * synchronous, so the whole download blocks its calling thread, and manifest or segment HTTP
 * failures are thrown rather than sent to the callback.
 */
package org.elvefen.utils

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.elvefen.video.export.DownloadState
import org.thoughtcrime.securesms.push.SignalServiceNetworkAccess

/**
 * Holds no state of its own; the HTTP client lives in the companion object and every instance
 * shares it.
 */
class HLSDownloader {

    /**
     * Picks the path from the URL's shape alone: a case-insensitive ".mp4" at the end, or ".mp4?"
     * before a query as in "clip.MP4?sig=1", goes to the direct download. Any other URL is parsed
     * as an HLS playlist.
     */
    fun downloadAndSave(
        hlsUrl: String,
        outputPath: String, // .mp4 path
        id: Long,
        callback: (DownloadState) -> Unit
    ) {
        if (hlsUrl.endsWith(".mp4", true) || hlsUrl.contains(".mp4?", true)) {
            downloadDirectMP4(hlsUrl, File(outputPath), id, callback)
            return
        }
        downloadHLS(hlsUrl, outputPath, id, callback)
    }

    private fun downloadDirectMP4(
        url: String,
        outputFile: File,
        id: Long,
        callback: (DownloadState) -> Unit
    ) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-2xx status is reported through the callback with -1 and the HTTP code
                // instead of being thrown, unlike the HLS path.
                callback(DownloadState(id, -1, 0, "Download failed: ${response.code}"))
                return
            }
            val contentLength = response.body?.contentLength() ?: -1L

            outputFile.outputStream().buffered(BUFFER_SIZE).use { out ->
                response.body?.byteStream()?.use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var bytesRead: Int
                    var totalBytes = 0L

                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        out.write(buffer, 0, bytesRead)
                        totalBytes += bytesRead
                        // Progress is sent only when the server gave a length; with an unknown
                        // length (-1) the caller sees only the final 100. For example, 50,000 of
                        // 200,000 bytes gives 25. A callback fires for every chunk read, so the
                        // same percentage can repeat.
                        if (contentLength > 0) {
                            val progress = ((totalBytes * 100) / contentLength).toInt()
                            callback(DownloadState(id, 1, progress, null))
                        }
                    }
                    out.flush()
                }
            }

            // Sent after both streams are closed, so the file is complete on disk when 100
            // arrives.
            callback(DownloadState(id, 1, 100, null))
        }
    }

    private fun downloadHLS(
        hlsUrl: String,
        outputPath: String,
        id: Long,
        callback: (DownloadState) -> Unit
    ) {
        val manifest = fetchManifest(hlsUrl)

        // A master playlist is replaced by the URL of its best variant; a playlist without stream
        // entries is used as the media playlist directly.
        val mediaPlaylistUrl = if (isMasterPlaylist(manifest)) {
            val audioVideoUrl = selectBestVariant(manifest, hlsUrl)
            audioVideoUrl ?: run {
                callback(
                    DownloadState(
                        id,
                        -1,
                        0,
                        "No valid variant in master playlist"
                    )
                )
                return
            }
        } else {
            hlsUrl
        }

        // The manifest is only fetched again when a variant was chosen; otherwise the text already
        // fetched is reused.
        val actualMediaManifest = if (mediaPlaylistUrl != hlsUrl) {
            fetchManifest(mediaPlaylistUrl)
        } else {
            manifest
        }

        val segmentList = parseMediaPlaylist(actualMediaManifest)
        if (segmentList.isEmpty()) {
            callback(DownloadState(id, -1, 0, "No segments found in playlist"))
            return
        }

        downloadAndRemuxSegments(
            mediaPlaylistUrl.substringBeforeLast('/'),
            segmentList,
            outputPath,
            id,
            callback
        )
    }

    private fun downloadAndRemuxSegments(
        baseUrl: String,
        segmentUrls: List<String>,
        outputPath: String,
        id: Long,
        callback: (DownloadState) -> Unit
    ) {
        val outputFile = File(outputPath)
        // Both temporary files have fixed names next to the output and are overwritten by every
        // segment.
        val tmpTsFile = File(outputFile.parent, "segment_tmp.ts")
        val tmpAacFile = File(outputFile.parent, "segment_tmp.aac")

        val tsExtractor = TsAudioExtractor()
        // The output file is created here, before any segment downloads, so it exists even if
        // every segment fails.
        val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var videoMuxerTrack = -1
        var audioMuxerTrack = -1
        var muxerStarted = false

        val buffer = ByteBuffer.allocate(SAMPLE_BUF_SIZE)
        val bufferInfo = MediaCodec.BufferInfo()

        // These offsets make each segment's timestamps, which are relative to that segment,
        // continue from where the previous one ended.
        var videoCumulativeUs = 0L
        var audioCumulativeUs = 0L
        var totalVideoSamples = 0
        var totalAudioSamples = 0

        try {
            segmentUrls.forEachIndexed { segIdx, segment ->
                val segmentUrl = resolveUrl(baseUrl, segment)
                downloadToFile(segmentUrl, tmpTsFile)

                // The returned flag and a non-empty .aac file together decide whether an audio
                // extractor is opened.
                val hasAudio = tsExtractor.extractToFile(tmpTsFile, tmpAacFile)

                val videoExtractor = MediaExtractor()
                try {
                    videoExtractor.setDataSource(tmpTsFile.path)
                } catch (e: Exception) {
                    Log.e(TAG, "Seg $segIdx: failed to parse TS: ${e.message}")
                    videoExtractor.release()
                    tmpTsFile.delete()
                    tmpAacFile.delete()
                    // A segment that cannot be parsed is skipped: no samples, no progress
                    // callback, and the timestamp offsets do not advance.
                    return@forEachIndexed
                }
                val videoTrackIdx = videoExtractor.findTrack("video/")

                var audioExtractor: MediaExtractor? = null
                var audioTrackIdx = -1
                if (hasAudio && tmpAacFile.length() > 0) {
                    audioExtractor = MediaExtractor()
                    try {
                        audioExtractor.setDataSource(tmpAacFile.path)
                        audioTrackIdx = audioExtractor.findTrack("audio/")
                        if (audioTrackIdx < 0) {
                            Log.w(TAG, "Seg $segIdx: no audio track in .aac file")
                            audioExtractor.release()
                            audioExtractor = null
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Seg $segIdx: failed to parse .aac: ${e.message}")
                        audioExtractor?.release()
                        audioExtractor = null
                    }
                }

                // MediaMuxer accepts tracks only before start(), so the track set is fixed by the
                // first segment that parses. Later segments write audio only if that first segment
                // produced an audio track.
                if (!muxerStarted) {
                    if (videoTrackIdx >= 0) {
                        videoMuxerTrack =
                            muxer.addTrack(videoExtractor.getTrackFormat(videoTrackIdx))
                    }
                    if (audioTrackIdx >= 0 && audioExtractor != null) {
                        audioMuxerTrack =
                            muxer.addTrack(audioExtractor.getTrackFormat(audioTrackIdx))
                    }
                    muxer.start()
                    muxerStarted = true
                }

                var segVideoDurUs = 0L
                if (videoTrackIdx >= 0) {
                    videoExtractor.selectTrack(videoTrackIdx)
                    while (true) {
                        val bytesRead = videoExtractor.readSampleData(buffer, 0)
                        if (bytesRead < 0) break
                        val pts = videoExtractor.sampleTime

                        bufferInfo.offset = 0
                        bufferInfo.size = bytesRead
                        bufferInfo.presentationTimeUs = pts + videoCumulativeUs
                        bufferInfo.flags = videoExtractor.sampleFlags

                        if (videoMuxerTrack >= 0) {
                            muxer.writeSampleData(videoMuxerTrack, buffer, bufferInfo)
                            totalVideoSamples++
                        }
                        // The largest sample time approximates the segment length without the last
                        // frame's own duration; the frame added below covers that gap.
                        segVideoDurUs = maxOf(segVideoDurUs, pts)
                        videoExtractor.advance()
                    }
                }

                videoExtractor.release()

                var segAudioDurUs = 0L
                // Audio is skipped both when this segment has none and when the muxer has no audio
                // track.
                if (audioExtractor != null && audioTrackIdx >= 0 && audioMuxerTrack >= 0) {
                    audioExtractor.selectTrack(audioTrackIdx)
                    while (true) {
                        val bytesRead = audioExtractor.readSampleData(buffer, 0)
                        if (bytesRead < 0) break
                        val pts = audioExtractor.sampleTime

                        bufferInfo.offset = 0
                        bufferInfo.size = bytesRead
                        bufferInfo.presentationTimeUs = pts + audioCumulativeUs
                        bufferInfo.flags = audioExtractor.sampleFlags

                        muxer.writeSampleData(audioMuxerTrack, buffer, bufferInfo)
                        totalAudioSamples++
                        segAudioDurUs = maxOf(segAudioDurUs, pts)
                        audioExtractor.advance()
                    }
                }
                audioExtractor?.release()

                tmpTsFile.delete()
                tmpAacFile.delete()

                // Shift the next segment's timestamps past this one, plus one frame
                val videoFrameUs = 33333L
                // Example: if the last video sample in a segment starts at 5,966,667 µs, the next
                // segment's video starts at 5,966,667 + 33,333 = 6,000,000 µs.
                videoCumulativeUs += segVideoDurUs + videoFrameUs
                // The audio offset advances only when the segment produced audio samples after
                // time zero, so segments without audio add no gap.
                if (segAudioDurUs > 0) {
                    val aacFrameUs = 23220L
                    audioCumulativeUs += segAudioDurUs + aacFrameUs
                }

                // Progress counts segments, not bytes: with 3 segments the callbacks carry 33, 66
                // and 100.
                val progress = ((segIdx + 1).toFloat() / segmentUrls.size * 100).toInt()
                callback(DownloadState(id, 1, progress, null))
            }

            Log.d(
                TAG,
                "Remux complete: $totalVideoSamples video, $totalAudioSamples audio samples"
            )
        } finally {
            // Runs even when a segment download throws. Stop and release errors are only logged,
            // so the earlier exception still propagates and the temporary files are removed.
            try {
                try {
                    if (muxerStarted) muxer.stop()
                } finally {
                    muxer.release()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Muxer stop/release failed", e)
            }

            tmpTsFile.delete()
            tmpAacFile.delete()
        }
    }

    /**
     * Overwrites the file. A non-2xx status or a missing body throws, and the exception propagates
     * out of the remux loop.
     */
    private fun downloadToFile(url: String, outputFile: File) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Segment download failed: ${response.code}")
            FileOutputStream(outputFile).use { out ->
                response.body?.byteStream()?.use { it.copyTo(out, BUFFER_SIZE) }
                    ?: throw Exception("Empty segment response")
            }
        }
    }

    /**
     * A missing body yields an empty string, which later produces the "No segments found"
     * callback.
     */
    private fun fetchManifest(url: String): String {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("Failed to fetch manifest: ${response.code}")
            }
            return response.body?.string() ?: ""
        }
    }

    private fun isMasterPlaylist(manifest: String): Boolean {
        return manifest.contains("#EXT-X-STREAM-INF")
    }

    /**
     * Keeps the variant with the strictly highest BANDWIDTH, so on a tie the earlier entry wins.
     * Because the starting value is -1, an entry whose bandwidth parses as 0 can still be chosen.
     * Returns null when no stream entry is followed by a URI line.
     */
    private fun selectBestVariant(manifest: String, masterUrl: String): String? {
        val baseDir = masterUrl.substringBeforeLast('/')
        val lines = manifest.lines()
        var bestBandwidth = -1L
        var bestVariant: String? = null

        for (i in lines.indices) {
            val line = lines[i].trim()
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                val bandwidth = parseBandwidth(line)
                var nextLine: String?
                nextLine = findNextContentLine(lines, i + 1)
                if (nextLine != null && bandwidth > bestBandwidth) {
                    bestBandwidth = bandwidth
                    bestVariant = resolveUrl(baseDir, nextLine)
                }
            }
        }

        Log.d(TAG, "Selected variant: bandwidth=$bestBandwidth")
        return bestVariant
    }

    /**
     * A missing attribute, or a digit string too long for a Long, gives 0.
     */
    private fun parseBandwidth(streamInfLine: String): Long {
        val regex = Regex("""BANDWIDTH=(\d+)""")
        val match = regex.find(streamInfLine)
        if (match != null) {
            val value = match.groupValues[1]
            return value.toLongOrNull() ?: 0
        }
        return 0
    }

    /**
     * Every non-blank line that is not a tag or comment counts as a segment URI, kept in playlist
     * order.
     */
    private fun parseMediaPlaylist(manifest: String): List<String> {
        return manifest.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
    }

    /**
     * Skips blank lines and tag lines after a stream entry to find the URI it describes.
     */
    private fun findNextContentLine(lines: List<String>, startIndex: Int): String? {
        for (i in startIndex until lines.size) {
            val line = lines[i].trim()
            if (line.isNotEmpty() && !line.startsWith("#")) return line
        }
        return null
    }

    private fun resolveUrl(baseUrl: String, url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url
        }
        if (url.startsWith("/")) {
            baseUrl.toHttpUrlOrNull()?.resolve(url)?.let { return it.toString() }
        }
        return "$baseUrl/$url"
    }

    /**
     * Returns the index of the first track whose MIME type starts with the prefix, or -1 if none
     * matches.
     */
    private fun MediaExtractor.findTrack(mimePrefix: String): Int {
        for (i in 0 until trackCount) {
            val format = getTrackFormat(i)
            val isMime = format.getString(MediaFormat.KEY_MIME)
            if (isMime != null && isMime.startsWith(mimePrefix)) {
                return i
            }
        }
        return -1
    }

    companion object {
        private const val TAG = "HLSDownloader"
        private const val BUFFER_SIZE = 32768
        private const val SAMPLE_BUF_SIZE = 512 * 1024

        /**
         * A single client shared by all downloads. It resolves hosts through
         * SignalServiceNetworkAccess.DNS and retries failed connections.
         */
        private val client = OkHttpClient.Builder()
            .dns(SignalServiceNetworkAccess.DNS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
}
