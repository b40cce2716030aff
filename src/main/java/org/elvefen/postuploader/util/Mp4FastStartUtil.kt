package org.elvefen.postuploader.util

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.signal.core.util.logging.Log

/**
 * Relocates an MP4's `moov` atom to the beginning of the file
 * without modifying the media data bytes.
 *
 * A fast-start MP4 has `moov` before `mdat`:
 *
 * ```
 * ┌──────────┬──────────┬──────────┬──────────────────┐
 * │  ftyp    │  moov    │  mdat    │  other atoms     │
 * └──────────┴──────────┴──────────┴──────────────────┘
 * ```
 *
 * A non-fast-start MP4 has `moov` after `mdat`:
 *
 * ```
 * ┌──────────┬──────────┬──────────┬──────────────┐
 * │  ftyp    │  mdat    │  moov    │  other atoms │
 * └──────────┴──────────┴──────────┴──────────────┘
 * ```
 *
 * [isAlreadyFastStart] checks whether `moov` precedes `mdat` (true fast-start).
 * [relocate] writes `ftyp`, then `moov`, then the remaining atoms in their original order,
 * dropping `free`/`skip`/`wide` atoms. Inside the relocated `moov`, all `stco`/`co64`
 * chunk offsets are adjusted by the shift of the atom they point into so the index remains correct.
 */
object Mp4FastStartUtil {

  private const val TAG = "Mp4FastStartUtil"

  private const val BUFFER_SIZE = 65_536
  private const val MAX_MOOV_BYTES = 128L * 1024 * 1024

  /** Known MP4 container atom types that we need to recurse into when patching offsets. */
  private val CONTAINER_TYPES = setOf(
    "moov", "trak", "mdia", "minf", "stbl", "udta", "edts", "dinf", "meta", "ilst"
  )

  data class Atom(
    val offset: Long,
    val headerSize: Int,
    val dataSize: Long,
    val type: String
  ) {
    val totalSize: Long get() = headerSize + dataSize
  }

  /**
   * Returns true if the file already has the `moov` atom before `mdat` (true fast-start).
   */
  fun isAlreadyFastStart(input: File): Boolean {
    return try {
      RandomAccessFile(input, "r").use { raf ->
        val fileSize = raf.length()
        val atoms = parseTopLevelAtoms(raf, fileSize)
        Log.d(TAG, "isAlreadyFastStart: file=${input.name} size=$fileSize atoms=[${atoms.joinToString { "${it.type}@${it.offset}(${it.totalSize})" }}]")
        val movIdx = atoms.indexOfFirst { it.type == "moov" }
        val mdatIdx = atoms.indexOfFirst { it.type == "mdat" }
        // A file missing either atom reports false.
        movIdx != -1 && mdatIdx != -1 && movIdx < mdatIdx
      }
    } catch (e: Exception) {
      // Any read or parse error reports false instead of throwing.
      false
    }
  }

  /**
   * Rewrites [input] to [output] with `moov` relocated before `mdat`.
   *
   * Writes `ftyp`, then `moov` (with all chunk offsets patched), then every other atom
   * except `free`/`skip`/`wide`, copied as-is in order of their offset.
   */
  @Throws(IOException::class)
  fun relocate(input: File, output: File) {
    RandomAccessFile(input, "r").use { raf ->
      val fileSize = raf.length()
      val atoms = parseTopLevelAtoms(raf, fileSize)
      Log.d(TAG, "relocate: file=${input.name} size=$fileSize atoms=[${atoms.joinToString { "${it.type}@${it.offset}(${it.totalSize})" }}]")

      val ftyp = atoms.firstOrNull { it.type == "ftyp" }
      val moov = atoms.firstOrNull { it.type == "moov" }
        ?: throw IOException("No moov atom found in ${input.name}")
      val mdat = atoms.firstOrNull { it.type == "mdat" }
        ?: throw IOException("No mdat atom found in ${input.name}")

      // free/skip/wide are dropped; ftyp and moov are written separately ahead of the rest.
      val skipTypes = setOf("ftyp", "moov", "free", "skip", "wide")
      val suffixAtoms = atoms.filter { it.type !in skipTypes }.sortedBy { it.offset }

      // moov delta: how many bytes the first chunk moves to make room for the relocated moov.
      var newOffset = (ftyp?.totalSize ?: 0L) + moov.totalSize
      val shifts = suffixAtoms.map { a -> (a to newOffset - a.offset).also { newOffset += a.totalSize } }
      val moovDelta = shifts.first { it.first == mdat }.second

      // moov is read whole into an Int-indexed array, so this cap also keeps the toInt() below
      // from overflowing.
      if (moov.totalSize > MAX_MOOV_BYTES) {
        throw IOException("moov too large (${moov.totalSize} bytes)")
      }
      // Delta example: ftyp of 32 bytes, mdat at offset 32, moov of 1000 bytes gives 32 + 1000 -
      // 32 = 1000, so a chunk offset of 40 becomes 1040.
      val moovBuf = ByteArray(moov.totalSize.toInt())
      raf.seek(moov.offset)
      raf.readFully(moovBuf)
      // The buffer starts with the moov box itself, which patchBoxes walks as a container.
      patchBoxes(moovBuf, bodyStart = 0, bodyEnd = moovBuf.size) { original ->
        shifts.firstOrNull { (a, _) -> original >= a.offset && original < a.offset + a.totalSize }?.second ?: moovDelta
      }

      // ── Write output ─────────────────────────────────────────────────────
      BufferedOutputStream(FileOutputStream(output), BUFFER_SIZE).use { out ->
        if (ftyp != null) copyAtom(raf, ftyp, out)
        out.write(moovBuf)
        for (atom in suffixAtoms) copyAtom(raf, atom, out)
      }
    }
  }

  // ── Top-level atom scanning ─────────────────────────────────────────────────

  @Throws(IOException::class)
  private fun parseTopLevelAtoms(raf: RandomAccessFile, fileSize: Long): List<Atom> {
    val atoms = mutableListOf<Atom>()
    var offset = 0L

    while (offset < fileSize) {
      // Fewer than 8 trailing bytes cannot hold a header and are ignored.
      if (fileSize - offset < 8) break
      raf.seek(offset)
      val header = ByteArray(8)
      raf.readFully(header)
      val buf = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN)
      // The size field is unsigned; masking stops sizes at or above 2^31 from turning negative.
      val size32 = buf.int.toLong() and 0xFFFFFFFFL
      val type = String(header, 4, 4, Charsets.ISO_8859_1)

      val (headerSize, dataSize) = when (size32) {
        // Size 0 means the atom runs to the end of the file.
        0L -> 8 to fileSize - offset - 8
        // Size 1 means a 64-bit size follows the type, making the header 16 bytes.
        1L -> {
          val ext = ByteArray(8)
          raf.readFully(ext)
          16 to ByteBuffer.wrap(ext).order(ByteOrder.BIG_ENDIAN).long - 16
        }
        else -> 8 to size32 - 8
      }

      // A size of 2 to 7, or a 64-bit size under 16, stops the scan; atoms found so far are kept.
      if (dataSize < 0) break
      atoms += Atom(offset, headerSize, dataSize, type)
      offset += headerSize + dataSize
    }

    return atoms
  }

  // ── Box tree with offset patching ──────────────────────────────────────────

  /**
   * Walks the MP4 box tree inside [data], starting at [bodyStart] and ending before
   * [bodyEnd], adding to each stco/co64 chunk offset the shift that [shiftOf] gives for it.
   * Recurses into known container boxes.
   */
  @Throws(IOException::class)
  private fun patchBoxes(data: ByteArray, bodyStart: Int, bodyEnd: Int, shiftOf: (Long) -> Long) {
    var pos = bodyStart

    while (pos + 8 <= bodyEnd) {
      val size32 = ByteBuffer.wrap(data, pos, 4).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xFFFFFFFFL
      // Sizes under 8, including 0 and the 64-bit marker 1, end the walk at this level.
      if (size32 < 8) break
      val type = String(data, pos + 4, 4, Charsets.ISO_8859_1)

      // Clamped to the parent's end so a child size cannot reach past its container.
      val boxEnd = (pos + size32).toInt().coerceAtMost(bodyEnd)
      val bodyStart = pos + 8

      when (type) {
        "stco" -> patchStco(data, bodyStart, boxEnd, shiftOf)
        "co64" -> patchCo64(data, bodyStart, boxEnd, shiftOf)
        in CONTAINER_TYPES -> patchBoxes(data, bodyStart, boxEnd, shiftOf)
      }

      pos = boxEnd
    }
  }

  @Throws(IOException::class)
  private fun patchStco(data: ByteArray, bodyStart: Int, bodyEnd: Int, shiftOf: (Long) -> Long) {
    // The body needs 4 bytes of version/flags plus a 4-byte entry count.
    if (bodyEnd - bodyStart < 8) return
    val entryCount = ByteBuffer.wrap(data, bodyStart + 4, 4).order(ByteOrder.BIG_ENDIAN).int
    var entryPos = bodyStart + 8
    // A negative count runs no iterations, and entries past the box end are left unpatched.
    for (i in 0 until entryCount) {
      if (entryPos + 4 > bodyEnd) break
      val original = ByteBuffer.wrap(data, entryPos, 4).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xFFFFFFFFL
      val delta = shiftOf(original)
      val patched = original + delta
      // stco entries are unsigned 32-bit, so a result outside 0..0xFFFFFFFF throws instead of
      // wrapping.
      if (patched < 0 || patched > 0xFFFFFFFFL) {
        throw IOException(
          "stco offset overflow at entry $i: $original + $delta = $patched (file too large for 32-bit chunk offsets)"
        )
      }
      ByteBuffer.wrap(data, entryPos, 4).order(ByteOrder.BIG_ENDIAN).putInt(patched.toInt())
      entryPos += 4
    }
  }

  private fun patchCo64(data: ByteArray, bodyStart: Int, bodyEnd: Int, shiftOf: (Long) -> Long) {
    if (bodyEnd - bodyStart < 8) return
    val entryCount = ByteBuffer.wrap(data, bodyStart + 4, 4).order(ByteOrder.BIG_ENDIAN).int
    var entryPos = bodyStart + 8
    for (i in 0 until entryCount) {
      if (entryPos + 8 > bodyEnd) break
      val original = ByteBuffer.wrap(data, entryPos, 8).order(ByteOrder.BIG_ENDIAN).long
      // Unlike stco, no range check is made here.
      ByteBuffer.wrap(data, entryPos, 8).order(ByteOrder.BIG_ENDIAN).putLong(original + shiftOf(original))
      entryPos += 8
    }
  }

  // ── Atom copy (size-aware: 32-bit and 64-bit boxes) ─────────────────────────

  @Throws(IOException::class)
  private fun copyAtom(raf: RandomAccessFile, atom: Atom, out: OutputStream) {
    raf.seek(atom.offset)
    val bytesToCopy = atom.totalSize
    val buf = ByteArray(BUFFER_SIZE)
    var remaining = bytesToCopy
    while (remaining > 0) {
      // A short read is fine; the loop keeps going until remaining reaches 0.
      val n = raf.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
      if (n == -1) break
      out.write(buf, 0, n)
      remaining -= n
    }
  }
}
