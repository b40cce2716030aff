/*
 * Keeps up to eight Premium purchase records from before authentication as one encrypted blob in
 * AuthV2EncryptedAtomicJournal, and rewrites the whole list on every change. Each mutator loads
 * the current list through read(), which decodes with PreAuthPremiumRecordCodec, then edits it by
 * localId and writes the re-encoded list back. An unreadable journal makes mutations throw
 * IOException instead of overwriting it. The public methods are @Synchronized on the store
 * instance, so read-modify-write sequences on one instance do not interleave.
 */
package org.elvefen.authv2.data

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * Encrypted journal of Premium purchase records kept before authentication.
 */
class EncryptedPreAuthPremiumPurchaseStore(
  context: Context,
) : PreAuthPremiumPurchaseStore {
  private val journal = AuthV2EncryptedAtomicJournal(
    context = context,
    fileName = FILE_NAME,
    aesAlias = AES_ALIAS,
    rsaAlias = RSA_ALIAS,
    aad = AAD,
    maxEncryptedBytes = MAX_ENCRYPTED_BYTES,
  )

  @Synchronized
  override fun read(): PreAuthPremiumStoreReadResult =
    runCatching {
      // A null from the journal means nothing is stored and is reported as Empty; any exception
      // from the journal or from decoding becomes Unreadable instead of propagating.
      val bytes = journal.read() ?: return@runCatching PreAuthPremiumStoreReadResult.Empty
      PreAuthPremiumStoreReadResult.Ready(PreAuthPremiumRecordCodec.decode(bytes))
    }.getOrElse { PreAuthPremiumStoreReadResult.Unreadable(it) }

  @Synchronized
  override fun upsert(record: PreAuthPremiumPurchaseRecord) {
    // Removing any record with the same localId before appending makes this replace rather than
    // duplicate; readableRecords throws on an unreadable journal, so a failed read never becomes
    // an overwrite with only the new record.
    val records = readableRecords().filterNot { it.localId == record.localId }.toMutableList()
    records += record
    writeRecords(records)
  }

  @Synchronized
  override fun replace(
    replacedLocalId: String,
    record: PreAuthPremiumPurchaseRecord,
  ) {
    // Both ids are filtered out, so the old entry and any earlier copy of the new id are gone;
    // when replacedLocalId equals record.localId this behaves like upsert.
    val records =
      readableRecords()
        .filterNot { it.localId == replacedLocalId || it.localId == record.localId }
        .toMutableList()
    records += record
    writeRecords(records)
  }

  @Synchronized
  override fun remove(localId: String) {
    val remaining = readableRecords().filterNot { it.localId == localId }
    // Removing the last record deletes the journal, so a later read reports Empty rather than an
    // empty Ready list; this branch writes without re-sorting or trimming.
    if (remaining.isEmpty()) {
      journal.clear()
    } else {
      journal.write(PreAuthPremiumRecordCodec.encode(remaining))
    }
  }

  private fun readableRecords(): List<PreAuthPremiumPurchaseRecord> =
    when (val result = read()) {
      is PreAuthPremiumStoreReadResult.Ready -> result.records
      PreAuthPremiumStoreReadResult.Empty -> emptyList()
      is PreAuthPremiumStoreReadResult.Unreadable ->
        throw IOException("Premium journal cannot be read", result.cause)
    }

  /**
   * For example, upserting into eight stored records yields nine, and the one with the smallest
   * updatedAtEpochMillis is dropped, which keeps encode's size requirement satisfied.
   */
  private fun writeRecords(records: List<PreAuthPremiumPurchaseRecord>) {
    // Every mutation compacts the journal to the most recently updated records before sealing.
    journal.write(
      PreAuthPremiumRecordCodec.encode(records
        .sortedByDescending { it.updatedAtEpochMillis }
        .take(MAX_RECORDS)))
  }

  private companion object {
    const val FILE_NAME = "auth_v2_premium_purchase.bin"
    const val AES_ALIAS = "LinkAuthV2PremiumAes"
    const val RSA_ALIAS = "LinkAuthV2PremiumRsa"
    const val AAD = "link-auth-v2-premium-v1"
    const val MAX_ENCRYPTED_BYTES = 256 * 1024
    /**
     * decode rejects any data whose first int differs from this value.
     */
    const val RECORD_MAGIC = 0x4c415050
    // Version 1 records carry no OTP provider and decode with the legacy provider. Version 2
    // stores the provider with each record.
    const val RECORD_VERSION = 2
    const val MIN_SUPPORTED_RECORD_VERSION = 1
    const val PROVIDER_RECORD_VERSION = 2
    /**
     * Bounds the list three ways: writeRecords trims to it, encode requires it and decode rejects
     * larger counts.
     */
    const val MAX_RECORDS = 8
    /**
     * Cap on the UTF-8 byte length of each string field, checked on both write and read.
     */
    const val MAX_FIELD_BYTES = 16 * 1024
    const val MAX_RETRY_ATTEMPTS = 10_000
  }

  object PreAuthPremiumRecordCodec {
    fun encode(records: List<PreAuthPremiumPurchaseRecord>): ByteArray {
      // Fails with IllegalArgumentException, not IOException, for a list longer than MAX_RECORDS.
      require(records.size <= MAX_RECORDS)
      return ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use { data ->
          data.writeInt(RECORD_MAGIC)
          data.writeInt(RECORD_VERSION)
          data.writeInt(records.size)
          records.forEach { record ->
            data.writeBounded(record.localId)
            data.writeBounded(record.phoneE164)
            data.writeBounded(record.beginIdempotencyKey)
            data.writeNullableBounded(record.purchaseId)
            data.writeNullableBounded(record.productId)
            data.writeNullableBounded(record.basePlanId)
            data.writeNullableLong(record.confirmationDeadlineEpochSeconds)
            data.writeNullableBounded(record.obfuscatedExternalAccountId)
            data.writeNullableBounded(record.purchaseToken)
            data.writeNullableBounded(record.confirmIdempotencyKey)
            data.writeInt(record.phase.wireCode)
            data.writeInt(record.retryAttempt)
            data.writeNullableLong(record.nextAttemptAtEpochMillis)
            data.writeLong(record.updatedAtEpochMillis)
            // The provider is written last, so version 1 data, which ends after
            // updatedAtEpochMillis, decodes field for field up to that point.
            data.writeBounded(record.otpProviderId)
          }
        }
        // Runs after the inner use has closed and flushed the DataOutputStream, so the array holds
        // every written byte.
        bytes.toByteArray()
      }
    }

    fun decode(bytes: ByteArray): List<PreAuthPremiumPurchaseRecord> =
      DataInputStream(ByteArrayInputStream(bytes)).use { data ->
        if (data.readInt() != RECORD_MAGIC) throw IOException("Unsupported premium journal")
        val version = data.readInt()
        // Encode always writes RECORD_VERSION, while decode also accepts older versions down to
        // the minimum.
        if (version !in MIN_SUPPORTED_RECORD_VERSION..RECORD_VERSION) {
          throw IOException("Unsupported premium journal")
        }
        val count = data.readInt()
        if (count !in 0..MAX_RECORDS) throw IOException("Invalid premium journal record count")
        buildList(count) {
          repeat(count) {
            val record = PreAuthPremiumPurchaseRecord(
              localId = data.readBounded(),
              phoneE164 = data.readBounded(),
              beginIdempotencyKey = data.readBounded(),
              purchaseId = data.readNullableBounded(),
              productId = data.readNullableBounded(),
              basePlanId = data.readNullableBounded(),
              confirmationDeadlineEpochSeconds = data.readNullableLong(),
              obfuscatedExternalAccountId = data.readNullableBounded(),
              purchaseToken = data.readNullableBounded(),
              confirmIdempotencyKey = data.readNullableBounded(),
              phase = PreAuthPremiumPhase.fromWireCode(data.readInt()),
              retryAttempt = data.readInt().also {
                // Checked while the record is being built, so an out-of-range count stops decoding
                // before validate runs.
                if (it !in 0..MAX_RETRY_ATTEMPTS) throw IOException("Invalid premium retry attempt")
              },
              nextAttemptAtEpochMillis = data.readNullableLong(),
              updatedAtEpochMillis = data.readLong(),
              otpProviderId = if (version >= PROVIDER_RECORD_VERSION) {
                data.readBounded()
              } else {
                LEGACY_PREMIUM_OTP_PROVIDER_ID
              },
            )
            // Every record is validated, so a single bad record makes the whole journal
            // Unreadable.
            record.validate()
            add(record)
          }
        }.also {
          // Bytes left after the counted records mean the data does not match the stated count, so
          // the journal is rejected rather than partly accepted.
          if (data.available() != 0) throw IOException("Trailing premium journal data")
        }
      }

    private fun PreAuthPremiumPurchaseRecord.validate() {
      if (localId.isBlank() || phoneE164.isBlank() || beginIdempotencyKey.isBlank()) {
        throw IOException("Invalid premium journal identity")
      }
      if (otpProviderId !in SUPPORTED_PREMIUM_OTP_PROVIDER_IDS) {
        throw IOException("Invalid premium OTP provider")
      }
      // A null deadline counts as 0 and passes; only negative timestamps fail.
      if (!(updatedAtEpochMillis >= 0 && (confirmationDeadlineEpochSeconds ?: 0) >= 0)) {
        throw IOException("Invalid premium journal timestamp")
      }
    }

    /**
     * The prefix is the UTF-8 byte count, not the character count: "é" is written as length 2
     * followed by two bytes.
     */
    private fun DataOutputStream.writeBounded(value: String) {
      val bytes = value.toByteArray(Charsets.UTF_8)
      require(bytes.size <= MAX_FIELD_BYTES)
      writeInt(bytes.size)
      write(bytes)
    }

    private fun DataOutputStream.writeNullableBounded(value: String?) {
      // A presence flag precedes the value, so null is stored as a single false byte.
      writeBoolean(value != null)
      value?.let { writeBounded(it) }
    }

    private fun DataInputStream.readBounded(): String {
      val length = readInt()
      // Negative or oversized lengths are rejected before allocation; readFully throws
      // EOFException if fewer bytes remain.
      if (length !in 0..MAX_FIELD_BYTES) throw IOException("Invalid premium journal field")
      return ByteArray(length).also { readFully(it) }.toString(Charsets.UTF_8)
    }

    private fun DataInputStream.readNullableBounded(): String? =
      if (readBoolean()) readBounded() else null

    private fun DataOutputStream.writeNullableLong(value: Long?) {
      writeBoolean(value != null)
      value?.let { writeLong(it) }
    }

    private fun DataInputStream.readNullableLong(): Long? =
      if (readBoolean()) readLong() else null
  }
}
