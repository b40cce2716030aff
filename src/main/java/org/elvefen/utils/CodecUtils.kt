/*
 * Reports whether any codec on the device handles HEVC video, with separate answers for decoders
 * and encoders.
 */
package org.elvefen.utils

import android.media.MediaCodecList
import android.media.MediaFormat

object CodecUtils {

    // Check whether this device/OS can DECODE H.265.
    val isH265Supported: Boolean by lazy {
        checkH265Support(false)
    }

    // Check whether this device/OS can ENCODE H.265.
    val isH265EncoderSupported: Boolean by lazy {
        checkH265Support(true)
    }

    private fun checkH265Support(isEncoder: Boolean): Boolean {
        return try {
            // The scan covers all codecs, not only regular-playback ones, and any exception while
            // querying counts as unsupported.
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.any { info ->
                info.isEncoder == isEncoder &&
                info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_HEVC, ignoreCase = true) }
            }
        } catch (e: Exception) {
            false
        }
    }
}
