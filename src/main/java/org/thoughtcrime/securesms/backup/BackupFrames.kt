/*
 * Reads an encrypted backup stream and applies its records to a database, shared preferences and
 * an attachment folder. The constructor consumes the header, then importInto pulls frames one
 * after another through readFrame, which checks each frame's MAC and decrypts it, and parses each
 * record with readValue. Database work and attachment writes happen inside one transaction, and
 * written files are undone if any step throws. Preference records are only collected during the
 * loop and applied after the transaction ends.
 */
package org.thoughtcrime.securesms.backup

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.edit
import org.thoughtcrime.securesms.crypto.AttachmentSecret
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Reads a backup file: a header (magic, 32-byte salt, 16-byte IV) and then frames, each
 * `[int length][AES-CTR ciphertext][HMAC-SHA256 of IV and ciphertext]`, the IV's last four bytes
 * counting the frames. A frame holds one record: the database version, an SQL statement with its
 * values (null, long, double, UTF-8 text, blob or boolean), a shared preference, an attachment, or the end. Nothing is kept unless every frame up to
 * the end checks out: the database work runs in one transaction, preferences are written after it.
 */
internal class BackupFrames(input: InputStream) {

  /**
   * The stream is read strictly in order: the header in init, then each frame in readFrame.
   */
  private val data = DataInputStream(input)
  val salt = ByteArray(32)
  private val iv = ByteArray(16)

  init {
    // A short stream makes readFully throw EOFException, so a truncated header also fails here.
    val magic = ByteArray(MAGIC.size)
    data.readFully(magic)
    if (!magic.contentEquals(MAGIC)) throw IOException("Not a backup file")
    data.readFully(salt)
    data.readFully(iv)
  }

  /**
   * Writes the frames into [db] (and the app's preferences and attachment folder) for the record
   * [types] given; with [replaceDatabase] the database's tables are dropped first.
   */
  fun importInto(context: Context, db: SQLiteDatabase, cipherKey: ByteArray, macKey: ByteArray, types: Set<Int>, attachmentSecret: AttachmentSecret?, replaceDatabase: Boolean) {
    val preferences = ArrayList<Triple<String, String, Any>>()
    val written = ArrayList<File>()
    val previous = HashMap<File, ByteArray>()
    // The starting counter is the IV's last four bytes read big-endian. An IV ending 00 00 00 05
    // gives 5 for the first frame, 6 for the next, and so on.
    var counter = ByteArrayInputStream(iv, 12, 4).let { DataInputStream(it).readInt() }
    db.beginTransaction()
    try {
      // Tables are dropped inside the transaction, so a failed import rolls the drop back too.
      if (replaceDatabase) dropTables(db)
      while (true) {
        // Every frame is read and verified before its type is checked, so skipped frames still
        // advance the stream and the counter in step.
        val frame = DataInputStream(ByteArrayInputStream(readFrame(cipherKey, macKey, counter++)))
        val type = frame.readByte().toInt()
        if (type == TYPE_END) break
        if (type !in types) continue
        when (type) {
          TYPE_VERSION -> {
            val version = frame.readInt()
            // A database at version 0 accepts any backup version. A database at 40 with a backup
            // at 41 throws.
            if (version > db.version && db.version > 0) throw FullBackupImporter.DatabaseDowngradeException(db.version, version)
            // A backup version lower than the database's is only applied when the database is
            // being replaced.
            if (replaceDatabase || version >= db.version) db.version = version
          }
          TYPE_STATEMENT -> {
            val sql = frame.readUTF()
            // The argument count comes first, then that many values in order.
            db.execSQL(sql, Array(frame.readInt()) { readValue(frame) })
          }
          // A null preference value is kept as an empty string.
          TYPE_PREFERENCE -> preferences += Triple(frame.readUTF(), frame.readUTF(), readValue(frame) ?: "")
          TYPE_ATTACHMENT -> {
            // Only the last path component is kept, so every attachment lands directly in the
            // parts folder.
            val name = File(frame.readUTF()).name
            val bytes = ByteArray(frame.readInt()).also { frame.readFully(it) }
            if (attachmentSecret != null) {
              val target = File(context.getDir("parts", Context.MODE_PRIVATE), name)
              // Existing bytes are saved only the first time a file is touched, so rollback
              // restores what was there before the import.
              if (target !in written && target.exists()) previous[target] = target.readBytes()
              written += writeAttachment(context, name, bytes, attachmentSecret)
            }
          }
          else -> throw IOException("Unknown backup frame $type")
        }
      }
      db.setTransactionSuccessful()
    } catch (e: Exception) {
      // Setting the transaction successful is skipped on this path, so endTransaction rolls the
      // database back while this block restores the files.
      written.forEach(File::delete)
      previous.forEach { (file, bytes) -> file.writeBytes(bytes) }
      throw e
    } finally {
      db.endTransaction()
    }
    // Records are grouped by preference file, so each file gets one edit.
    preferences.groupBy { it.first }.forEach { (file, values) ->
      context.getSharedPreferences(file, 0).edit {
        values.forEach { (_, key, value) ->
          when (value) {
            is Long -> putLong(key, value)
            is Double -> putFloat(key, value.toFloat())
            is Boolean -> putBoolean(key, value)
            else -> putString(key, value.toString())
          }
        }
      }
    }
  }

  private fun readFrame(cipherKey: ByteArray, macKey: ByteArray, counter: Int): ByteArray {
    val length = data.readInt()
    // The length counts the MAC. A length of 100 means 68 ciphertext bytes followed by 32 MAC
    // bytes.
    if (length < MAC_LENGTH || length > MAX_FRAME) throw IOException("Bad backup frame length")
    val ciphertext = ByteArray(length - MAC_LENGTH).also { data.readFully(it) }
    val mac = ByteArray(MAC_LENGTH).also { data.readFully(it) }
    val frameIv = iv.copyOf().also { it[12] = (counter ushr 24).toByte(); it[13] = (counter ushr 16).toByte(); it[14] = (counter ushr 8).toByte(); it[15] = counter.toByte() }
    // The MAC covers the frame IV and the ciphertext and is checked before decrypting, so a wrong
    // key fails here rather than producing garbage records.
    val expected = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(macKey, "HmacSHA256")); update(frameIv); doFinal(ciphertext) }
    if (!MessageDigest.isEqual(expected, mac)) throw IOException("Bad MAC: wrong key or corrupt backup")
    return Cipher.getInstance("AES/CTR/NoPadding").run { init(Cipher.DECRYPT_MODE, SecretKeySpec(cipherKey, "AES"), IvParameterSpec(frameIv)); doFinal(ciphertext) }
  }

  /**
   * Each value starts with a tag byte. Text and blob values carry an int byte length before their
   * bytes.
   */
  private fun readValue(frame: DataInputStream): Any? = when (frame.readByte().toInt()) {
    0 -> null
    1 -> frame.readLong()
    2 -> frame.readDouble()
    3 -> String(ByteArray(frame.readInt()).also { frame.readFully(it) }, Charsets.UTF_8)
    4 -> ByteArray(frame.readInt()).also { frame.readFully(it) }
    5 -> frame.readBoolean()
    else -> throw IOException("Unknown backup value")
  }

  private fun dropTables(db: SQLiteDatabase) {
    // Lists every table except SQLite's internal ones and android_metadata.
    val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name != ?", arrayOf("table", "sqlite_%", "android_metadata")).use { c ->
      generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
    }
    // Doubling embedded quotes keeps each name a single quoted identifier.
    tables.forEach { db.execSQL("DROP TABLE IF EXISTS \"${it.replace("\"", "\"\"")}\"") }
  }

  /** The attachment is kept encrypted with the install's secret: a random IV, then AES-CTR ciphertext. */
  private fun writeAttachment(context: Context, name: String, bytes: ByteArray, secret: AttachmentSecret): File {
    // Each file gets a fresh IV, stored in front of its ciphertext.
    val fileIv = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(secret.modernKey, "AES"), IvParameterSpec(fileIv)) }
    return File(context.getDir("parts", Context.MODE_PRIVATE), name).apply { writeBytes(fileIv + cipher.doFinal(bytes)) }
  }

  companion object {
    val MAGIC = "ELVBACKUP1".toByteArray(Charsets.US_ASCII)
    const val MAC_LENGTH = 32
    const val MAX_FRAME = 64 * 1024 * 1024
    const val TYPE_END = 0
    const val TYPE_VERSION = 1
    const val TYPE_STATEMENT = 2
    const val TYPE_PREFERENCE = 3
    const val TYPE_ATTACHMENT = 4

    /**
     * The parts are fed in order, so the result is the MAC of their concatenation.
     */
    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray =
      Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); parts.forEach(::update); doFinal() }
  }
}
