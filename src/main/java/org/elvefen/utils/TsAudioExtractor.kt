package org.elvefen.utils

import java.io.File

/**
 * Pulls the AAC audio of an MPEG transport stream segment out into a raw ADTS .aac file, which
 * MediaExtractor opens on its own. The PAT names the program map, the program map names the AAC
 * stream (stream type 0x0F), and the payloads of that stream's PES packets, less their headers,
 * are ADTS frames written one after another.
 */
class TsAudioExtractor {

    /** Returns true when the segment has an AAC stream and some of it was written to [aacFile]. */
    fun extractToFile(tsFile: File, aacFile: File): Boolean {
        val data = tsFile.readBytes()
        var pmtPid = -1
        var audioPid = -1
        var written = 0L
        aacFile.outputStream().buffered().use { out ->
            var pos = 0
            while (pos + PACKET_SIZE <= data.size) {
                // Lost sync: step byte by byte until the next sync byte.
                if (data[pos] != SYNC_BYTE) {
                    pos++
                    continue
                }
                val end = pos + PACKET_SIZE
                val unitStart = data.u8(pos + 1) and 0x40 != 0
                val pid = ((data.u8(pos + 1) and 0x1F) shl 8) or data.u8(pos + 2)
                val adaptation = (data.u8(pos + 3) shr 4) and 0x03
                var p = pos + 4
                if (adaptation == 2 || adaptation == 3) p += 1 + data.u8(p)
                if ((adaptation == 1 || adaptation == 3) && p < end) {
                    when {
                        pid == 0 && unitStart -> pmtPid = programMapPid(data, p, end)
                        pid == pmtPid && unitStart -> audioPid = aacPid(data, p, end)
                        pid == audioPid -> {
                            if (unitStart) p = pesPayloadStart(data, p, end)
                            if (p < end) {
                                out.write(data, p, end - p)
                                written += end - p
                            }
                        }
                    }
                }
                pos = end
            }
        }
        return written > 0
    }

    /** First program's map PID in a PAT section, or -1. */
    private fun programMapPid(d: ByteArray, start: Int, end: Int): Int {
        val table = start + 1 + d.u8(start)
        if (table + 8 > end) return -1
        val sectionEnd = minOf(end, table + 3 + (((d.u8(table + 1) and 0x0F) shl 8) or d.u8(table + 2)) - 4)
        var p = table + 8
        while (p + 4 <= sectionEnd) {
            val program = (d.u8(p) shl 8) or d.u8(p + 1)
            if (program != 0) return ((d.u8(p + 2) and 0x1F) shl 8) or d.u8(p + 3)
            p += 4
        }
        return -1
    }

    /** PID of the ADTS AAC stream in a PMT section, or -1. */
    private fun aacPid(d: ByteArray, start: Int, end: Int): Int {
        val table = start + 1 + d.u8(start)
        if (table + 12 > end) return -1
        val sectionEnd = minOf(end, table + 3 + (((d.u8(table + 1) and 0x0F) shl 8) or d.u8(table + 2)) - 4)
        var p = table + 12 + (((d.u8(table + 10) and 0x0F) shl 8) or d.u8(table + 11))
        while (p + 5 <= sectionEnd) {
            val streamType = d.u8(p)
            val pid = ((d.u8(p + 1) and 0x1F) shl 8) or d.u8(p + 2)
            if (streamType == STREAM_TYPE_AAC_ADTS) return pid
            p += 5 + (((d.u8(p + 3) and 0x0F) shl 8) or d.u8(p + 4))
        }
        return -1
    }

    /** Skips the PES header that opens a unit; a payload without a start code is kept whole. */
    private fun pesPayloadStart(d: ByteArray, p: Int, end: Int): Int {
        if (p + 9 > end || d.u8(p) != 0 || d.u8(p + 1) != 0 || d.u8(p + 2) != 1) return p
        return p + 9 + d.u8(p + 8)
    }

    private fun ByteArray.u8(index: Int): Int = this[index].toInt() and 0xFF

    companion object {
        private const val PACKET_SIZE = 188
        private const val SYNC_BYTE: Byte = 0x47
        private const val STREAM_TYPE_AAC_ADTS = 0x0F
    }
}
