/*
 * Keeps the app's own payment records in one encrypted journal and rewrites the whole record list
 * on every change. Each mutation reads the current list, edits it in memory, trims it through
 * Retention and hands the bytes from Codec to the journal, so every stored journal holds a
 * complete list and no partial update. Codec turns the list into a binary layout: a header, then a
 * fixed-order field sequence per record, with stable integer codes for enums. Decoding accepts
 * layout versions 1 to 3, while encoding always writes the current version. Public methods share
 * the instance monitor, so a read-modify-write cycle cannot interleave with another call on the
 * same store.
 */
package org.elvefen.payment.v2.data

import android.content.Context

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

import kotlin.io.use
import kotlin.text.Charsets

import org.elvefen.authv2.data.AuthV2EncryptedAtomicJournal
import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.domain.OtpPolicy
import org.elvefen.payment.v2.domain.PaymentMoney
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentResultKind
import org.elvefen.payment.v2.domain.PaymentSource
import org.elvefen.payment.v2.domain.StoreProductType

/**
 * All three public methods lock this instance, and upsert and remove call read while already
 * holding the lock. That works because JVM monitors are reentrant.
 */
class EncryptedSelfPaymentStore(context: Context) : SelfPaymentStore {
    /**
     * The last argument caps the journal at MAX_ENCRYPTED_BYTES; the other arguments are passed
     * through unchanged.
     */
    private val journal = AuthV2EncryptedAtomicJournal(
        context,
        "payments_v2_self_journal.bin",
        "link.payments.v2.self.aes",
        "link.payments.v2.self.rsa",
        "link/payments/v2/self/journal/1",
        MAX_ENCRYPTED_BYTES,
    )

    /**
     * runCatching turns any failure into Unreadable, both from the journal and from Codec's
     * validation. Examples are a wrong header, a bad count or trailing bytes. Callers never see an
     * exception from this method.
     */
    @Synchronized
    override fun read(): SelfPaymentStoreReadResult = runCatching {
        // A null result from the journal means nothing is stored, which maps to Empty rather than
        // to an empty Ready list.
        val bytes = journal.read() ?: return@runCatching SelfPaymentStoreReadResult.Empty
        SelfPaymentStoreReadResult.Ready(Codec.decode(bytes))
    }.getOrElse { SelfPaymentStoreReadResult.Unreadable(it) }

    /**
     * Inserts a new record or replaces the one with the same localId. The write then passes
     * through Retention, which may drop older completed entries or throw if too many open ones
     * exist.
     */
    @Synchronized
    override fun upsert(record: SelfPaymentRecord) {
        // Removing any record with the same localId first keeps localId unique in the stored list.
        // Appending at the end is fine because Retention re-sorts by update time before writing.
        val records = readableRecords()
            .filterNot { it.localId == record.localId }
            .toMutableList()
        // Duplicate localIds are impossible here, since the filter above already removed the old
        // copy.
        records += record
        write(records)
    }

    /**
     * Removing an unknown localId still rewrites the list, so Retention can trim completed entries
     * even when nothing matched.
     */
    @Synchronized
    override fun remove(localId: String) {
        val records = readableRecords().filterNot { it.localId == localId }
        // When the last record goes, the journal is cleared instead of being written with a zero
        // count.
        if (records.isEmpty()) {
            journal.clear()
        } else {
            write(records)
        }
    }

    /**
     * An unreadable journal becomes an IOException here, so upsert and remove stop before writing.
     * Existing encrypted data is never overwritten by a list that silently lost its contents.
     */
    private fun readableRecords(): List<SelfPaymentRecord> = when (val result = read()) {
        SelfPaymentStoreReadResult.Empty -> emptyList()
        is SelfPaymentStoreReadResult.Ready -> result.records
        is SelfPaymentStoreReadResult.Unreadable -> throw IOException(
            "Payment journal cannot be read",
            result.cause,
        )
    }

    /**
     * Encoding happens fully in memory before journal.write is called, so an oversized field or an
     * over-full open list throws before anything on disk changes.
     */
    private fun write(records: List<SelfPaymentRecord>) {
        journal.write(Codec.encode(Retention.select(records)))
    }

    private object Codec {
        /**
         * Header order is magic, version, record count, then each record. decode reads these in
         * exactly this order.
         */
        fun encode(records: List<SelfPaymentRecord>): ByteArray {
            val output = ByteArrayOutputStream()
            DataOutputStream(output).use { stream ->
                stream.writeInt(MAGIC)
                stream.writeInt(VERSION)
                stream.writeInt(records.size)
                records.forEach { writeRecord(stream, it) }
            }
            return output.toByteArray()
        }

        /**
         * The use block closes the stream even when a validation check throws midway.
         */
        fun decode(bytes: ByteArray): List<SelfPaymentRecord> {
            DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
                if (stream.readInt() != MAGIC) throw IOException("Unsupported payment journal")
                val version = stream.readInt()
                // Version 1 and 2 journals stay readable. readRecord uses the version to decide
                // which trailing product flags exist.
                if (version !in 1..VERSION) throw IOException("Unsupported payment journal")
                val size = stream.readInt()
                // Checking the count against MAX_RECORDS before building the list stops a corrupt
                // count from driving a huge allocation loop.
                if (size !in 0..MAX_RECORDS) throw IOException("Invalid payment journal record count")
                // After the declared records, any leftover byte rejects the whole journal. For
                // example, a count of 2 followed by three encoded records fails instead of
                // silently dropping the third.
                return List(size) { readRecord(stream, version) }
                    .also { if (stream.available() != 0) throw IOException("Trailing payment journal data") }
            }
        }

        /**
         * Field order here is the wire contract and must mirror readRecord one-to-one. Adding or
         * moving a field requires a new VERSION and a version-gated read.
         */
        private fun writeRecord(stream: DataOutputStream, record: SelfPaymentRecord) {
            stream.writeBounded(record.localId)
            stream.writeBounded(record.payerAccountId)
            stream.writeBounded(record.product.type)
            stream.writeBounded(record.product.ownerProductId)
            stream.writeInt(record.product.storeProductType.wireCode())
            stream.writeInt(record.provider.wireCode())
            stream.writeInt(record.source.wireCode())
            stream.writeBounded(record.createIdempotencyKey)
            stream.writeInt(record.phase.wireCode)
            stream.writeNullableString(record.orderId)
            stream.writeNullableString(record.transactionId)
            stream.writeNullableString(record.blockingOrderId)
            stream.writeNullableString(record.blockingTransactionId)
            stream.writeNullableGoogleContext(record.googlePlayContext)
            stream.writeNullableString(record.purchaseToken)
            stream.writeNullableString(record.pendingOtpCode)
            stream.writeNullableMoney(record.amount)
            stream.writeOtpPolicy(record.otpPolicy)
            stream.writeNullableLong(record.otpResendAvailableAtEpochMillis)
            stream.writeNullableString(record.pendingResendIdempotencyKey)
            stream.writeBoolean(record.subscriptionCanClose)
            stream.writeInt(record.lastResult.wireCode())
            stream.writeInt(record.retryAttempt)
            stream.writeNullableLong(record.nextAttemptAtEpochMillis)
            stream.writeLong(record.createdAtEpochMillis)
            stream.writeLong(record.updatedAtEpochMillis)

            // Blocking product (version 2) and fallback product (version 3) follow the original layout.
            stream.writeBoolean(record.blockingProduct != null)
            // Each optional product is written as a presence flag followed by three fields only
            // when present. This is the same shape readRecord expects when version is at least 2
            // or 3.
            record.blockingProduct?.let { product ->
                stream.writeBounded(product.type)
                stream.writeBounded(product.ownerProductId)
                stream.writeInt(product.storeProductType.wireCode())
            }
            stream.writeBoolean(record.fallbackProduct != null)
            record.fallbackProduct?.let { product ->
                stream.writeBounded(product.type)
                stream.writeBounded(product.ownerProductId)
                stream.writeInt(product.storeProductType.wireCode())
            }
        }

        /**
         * Fields are read in the exact order writeRecord wrote them. Any enum code or bounded
         * length that fails validation throws IOException, which read reports as Unreadable.
         */
        private fun readRecord(stream: DataInputStream, version: Int): SelfPaymentRecord {
            return SelfPaymentRecord(
                localId = stream.readBounded(),
                payerAccountId = stream.readBounded(),
                product = PaymentProduct(
                    type = stream.readBounded(),
                    ownerProductId = stream.readBounded(),
                    storeProductType = storeProductTypeFromWire(stream.readInt()),
                ),
                provider = providerFromWire(stream.readInt()),
                source = sourceFromWire(stream.readInt()),
                createIdempotencyKey = stream.readBounded(),
                phase = SelfPaymentPhase.fromWireCode(stream.readInt()),
                orderId = stream.readNullableString(),
                transactionId = stream.readNullableString(),
                blockingOrderId = stream.readNullableString(),
                blockingTransactionId = stream.readNullableString(),
                googlePlayContext = stream.readNullableGoogleContext(),
                purchaseToken = stream.readNullableString(),
                pendingOtpCode = stream.readNullableString(),
                amount = stream.readNullableMoney(),
                otpPolicy = stream.readOtpPolicy(),
                otpResendAvailableAtEpochMillis = stream.readNullableLong(),
                pendingResendIdempotencyKey = stream.readNullableString(),
                subscriptionCanClose = stream.readBoolean(),
                lastResult = paymentResultFromWire(stream.readInt()),
                retryAttempt = stream.readInt().also {
                    // A retry count outside 0 to MAX_RETRY_ATTEMPTS (10,000), such as -1, makes
                    // the whole journal unreadable rather than just this record.
                    if (it !in 0..MAX_RETRY_ATTEMPTS) throw IOException("Invalid retry count")
                },
                nextAttemptAtEpochMillis = stream.readNullableLong(),
                createdAtEpochMillis = stream.readLong().also {
                    if (it < 0) throw IOException("Invalid created time")
                },
                updatedAtEpochMillis = stream.readLong().also {
                    if (it < 0) throw IOException("Invalid updated time")
                },
                blockingProduct = if (version >= 2 && stream.readBoolean()) {
                    PaymentProduct(
                        type = stream.readBounded(),
                        ownerProductId = stream.readBounded(),
                        storeProductType = storeProductTypeFromWire(stream.readInt()),
                    )
                } else null,
                fallbackProduct = if (version >= 3 && stream.readBoolean()) {
                    PaymentProduct(
                        type = stream.readBounded(),
                        ownerProductId = stream.readBounded(),
                        storeProductType = storeProductTypeFromWire(stream.readInt()),
                    )
                } else null,
            )
        }

        /**
         * Presence flag first. basePlanId is the only field that can itself be null inside a
         * present context.
         */
        private fun DataOutputStream.writeNullableGoogleContext(value: GooglePlayContext?) {
            writeBoolean(value != null)
            if (value != null) {
                writeBounded(value.productId)
                writeNullableString(value.basePlanId)
                writeBounded(value.obfuscatedAccountId)
                writeBounded(value.obfuscatedProfileId)
            }
        }

        private fun DataInputStream.readNullableGoogleContext(): GooglePlayContext? {
            if (!readBoolean()) return null
            return GooglePlayContext(
                productId = readBounded(),
                basePlanId = readNullableString(),
                obfuscatedAccountId = readBounded(),
                obfuscatedProfileId = readBounded(),
            )
        }

        /**
         * Amount is stored as two bounded strings, decimal text and currency, not as a number, so
         * no precision is lost in the round trip.
         */
        private fun DataOutputStream.writeNullableMoney(value: PaymentMoney?) {
            writeBoolean(value != null)
            if (value != null) {
                writeBounded(value.decimalValue)
                writeBounded(value.currency)
            }
        }

        private fun DataInputStream.readNullableMoney(): PaymentMoney? {
            if (!readBoolean()) return null
            return PaymentMoney(readBounded(), readBounded())
        }

        /**
         * Each optional count or time carries its own presence flag. retryAfterSeconds is always
         * written, and on read a negative value is rejected.
         */
        private fun DataOutputStream.writeOtpPolicy(policy: OtpPolicy) {
            writeNullableLong(policy.expiresAtEpochSeconds)
            writeNullableInt(policy.maxAttempts)
            writeNullableInt(policy.attemptsLeft)
            writeNullableInt(policy.resendsLeft)
            writeLong(policy.retryAfterSeconds)
        }

        private fun DataInputStream.readOtpPolicy(): OtpPolicy = OtpPolicy(
            expiresAtEpochSeconds = readNullableLong(),
            maxAttempts = readNullableInt(),
            attemptsLeft = readNullableInt(),
            resendsLeft = readNullableInt(),
            retryAfterSeconds = readLong().also { if (it < 0) throw IOException("Invalid retry delay") },
        )

        /**
         * The limit counts UTF-8 bytes, not characters. For example, 6,000 three-byte characters
         * encode to 18,000 bytes and exceed the 16,384-byte cap. require throws
         * IllegalArgumentException, not IOException.
         */
        private fun DataOutputStream.writeBounded(value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            require(bytes.size <= MAX_FIELD_BYTES) { "Payment journal field is too large" }
            writeInt(bytes.size)
            write(bytes)
        }

        /**
         * The length is validated before the buffer is allocated, so a corrupt prefix cannot
         * request more than MAX_FIELD_BYTES. readFully throws EOFException when the journal ends
         * early.
         */
        private fun DataInputStream.readBounded(): String {
            val size = readInt()
            if (size !in 0..MAX_FIELD_BYTES) throw IOException("Invalid payment journal field")
            val bytes = ByteArray(size)
            readFully(bytes)
            return String(bytes, Charsets.UTF_8)
        }

        /**
         * A one-byte presence flag precedes every nullable value. The long and int helpers below
         * use the same shape.
         */
        private fun DataOutputStream.writeNullableString(value: String?) {
            writeBoolean(value != null)
            if (value != null) writeBounded(value)
        }

        private fun DataInputStream.readNullableString(): String? = if (readBoolean()) readBounded() else null

        private fun DataOutputStream.writeNullableLong(value: Long?) {
            writeBoolean(value != null)
            if (value != null) writeLong(value)
        }

        private fun DataInputStream.readNullableLong(): Long? = if (readBoolean()) readLong() else null

        private fun DataOutputStream.writeNullableInt(value: Int?) {
            writeBoolean(value != null)
            if (value != null) writeInt(value)
        }

        private fun DataInputStream.readNullableInt(): Int? = if (readBoolean()) readInt() else null

        /**
         * On-disk codes are spelled out instead of using ordinal. Reordering enum constants
         * therefore leaves stored journals valid, and the exhaustive when stops compilation until
         * a new constant gets a code.
         */
        private fun StoreProductType.wireCode(): Int = when (this) {
            StoreProductType.SUBSCRIPTION -> 1
            StoreProductType.ONE_TIME -> 2
        }

        /**
         * Any unmapped code, such as 0 or 3, fails the whole decode.
         */
        private fun storeProductTypeFromWire(value: Int) = when (value) {
            1 -> StoreProductType.SUBSCRIPTION
            2 -> StoreProductType.ONE_TIME
            else -> throw IOException("Invalid payment journal store type")
        }

        private fun PaymentProvider.wireCode(): Int = when (this) {
            PaymentProvider.TMCELL -> 1
            PaymentProvider.GOOGLE_PLAY -> 2
        }

        private fun providerFromWire(value: Int) = when (value) {
            1 -> PaymentProvider.TMCELL
            2 -> PaymentProvider.GOOGLE_PLAY
            else -> throw IOException("Invalid payment journal provider")
        }

        /**
         * These codes are persisted. Changing an existing number would make older journals decode
         * to a different source.
         */
        private fun PaymentSource.wireCode(): Int = when (this) {
            PaymentSource.UNKNOWN -> 0
            PaymentSource.SETTINGS -> 1
            PaymentSource.PROFILE -> 2
            PaymentSource.CHAT -> 3
            PaymentSource.OTHER -> 4
            PaymentSource.GUESTS -> 5
            PaymentSource.USER_LEVEL -> 6
            PaymentSource.POST_LIMIT_EXCEEDED -> 7
            PaymentSource.STORY_VIEWERS -> 8
            PaymentSource.STORY_AUDIENCE -> 9
            PaymentSource.DIALOG_LIST -> 10
        }

        private fun sourceFromWire(value: Int) = when (value) {
            0 -> PaymentSource.UNKNOWN
            1 -> PaymentSource.SETTINGS
            2 -> PaymentSource.PROFILE
            3 -> PaymentSource.CHAT
            4 -> PaymentSource.OTHER
            5 -> PaymentSource.GUESTS
            6 -> PaymentSource.USER_LEVEL
            7 -> PaymentSource.POST_LIMIT_EXCEEDED
            8 -> PaymentSource.STORY_VIEWERS
            9 -> PaymentSource.STORY_AUDIENCE
            10 -> PaymentSource.DIALOG_LIST
            else -> throw IOException("Invalid payment journal source")
        }

        /**
         * Codes are not contiguous: 16 has no constant in either direction, so a stored 16 is
         * rejected by paymentResultFromWire.
         */
        private fun PaymentResultKind.wireCode(): Int = when (this) {
            PaymentResultKind.INVALID_RESPONSE -> 0
            PaymentResultKind.PAID -> 1
            PaymentResultKind.PROCESSING -> 2
            PaymentResultKind.OTP_SENT -> 3
            PaymentResultKind.OTP_INVALID -> 4
            PaymentResultKind.OTP_EXPIRED -> 5
            PaymentResultKind.OTP_EXHAUSTED -> 6
            PaymentResultKind.OTP_SEND_FAILED -> 7
            PaymentResultKind.INVALID_PHONE -> 8
            PaymentResultKind.SERVICE_INACTIVE -> 9
            PaymentResultKind.UNKNOWN_PRODUCT -> 10
            PaymentResultKind.INVALID_PRODUCT -> 11
            PaymentResultKind.PROVIDER_REJECTED -> 12
            PaymentResultKind.INSUFFICIENT_FUNDS -> 13
            PaymentResultKind.SUBSCRIPTION_ALREADY_ACTIVE -> 14
            PaymentResultKind.IDEMPOTENCY_CONFLICT -> 15
            PaymentResultKind.OTP_RESEND_TOO_SOON -> 17
            PaymentResultKind.OTP_RESEND_EXHAUSTED -> 18
            PaymentResultKind.READY -> 19
            PaymentResultKind.PRODUCT_ALREADY_OWNED -> 20
            PaymentResultKind.PRODUCT_PURCHASE_PENDING -> 21
            PaymentResultKind.FULFILLED -> 22
            PaymentResultKind.CHECKOUT_CLOSED -> 23
            PaymentResultKind.PAYMENT_SESSION_EXPIRED -> 24
        }

        /**
         * This must stay the exact inverse of the wireCode mapping above for every value it
         * writes.
         */
        private fun paymentResultFromWire(value: Int) = when (value) {
            0 -> PaymentResultKind.INVALID_RESPONSE
            1 -> PaymentResultKind.PAID
            2 -> PaymentResultKind.PROCESSING
            3 -> PaymentResultKind.OTP_SENT
            4 -> PaymentResultKind.OTP_INVALID
            5 -> PaymentResultKind.OTP_EXPIRED
            6 -> PaymentResultKind.OTP_EXHAUSTED
            7 -> PaymentResultKind.OTP_SEND_FAILED
            8 -> PaymentResultKind.INVALID_PHONE
            9 -> PaymentResultKind.SERVICE_INACTIVE
            10 -> PaymentResultKind.UNKNOWN_PRODUCT
            11 -> PaymentResultKind.INVALID_PRODUCT
            12 -> PaymentResultKind.PROVIDER_REJECTED
            13 -> PaymentResultKind.INSUFFICIENT_FUNDS
            14 -> PaymentResultKind.SUBSCRIPTION_ALREADY_ACTIVE
            15 -> PaymentResultKind.IDEMPOTENCY_CONFLICT
            17 -> PaymentResultKind.OTP_RESEND_TOO_SOON
            18 -> PaymentResultKind.OTP_RESEND_EXHAUSTED
            19 -> PaymentResultKind.READY
            20 -> PaymentResultKind.PRODUCT_ALREADY_OWNED
            21 -> PaymentResultKind.PRODUCT_PURCHASE_PENDING
            22 -> PaymentResultKind.FULFILLED
            23 -> PaymentResultKind.CHECKOUT_CLOSED
            24 -> PaymentResultKind.PAYMENT_SESSION_EXPIRED
            else -> throw IOException("Invalid payment journal result")
        }
    }

    /**
     * Runs on every write, so the stored list is always at most MAX_RECORDS and ordered newest
     * first.
     */
    private object Retention {
        // Open payments are always kept; completed campaign payments fill the remaining slots, newest first.
        fun select(records: List<SelfPaymentRecord>): List<SelfPaymentRecord> {
            // Open records are never trimmed; the whole set is kept as long as it fits.
            val open = records
                .sortedByDescending { it.updatedAtEpochMillis }
                .filterNot { it.isCompletedCampaignPayment() }
            // More than MAX_RECORDS open records aborts the write, leaving the previous journal
            // contents in place.
            if (open.size > MAX_RECORDS) throw IOException("Payment journal is full")
            // Completed entries get only the leftover slots, newest first. For example, with 30
            // open and 5 completed, only the 2 most recently updated completed records survive.
            val completed = records
                .sortedByDescending { it.updatedAtEpochMillis }
                .filter { it.isCompletedCampaignPayment() }
                .take(MAX_RECORDS - open.size)
            // Re-sorting the merged list interleaves both groups by update time, so open records
            // are not necessarily at the front.
            return (open + completed).sortedByDescending { it.updatedAtEpochMillis }
        }
    }

    private companion object {
        /**
         * Checked first on decode; any other header value rejects the journal.
         */
        const val MAGIC = 0x4C503256
        const val VERSION = 3
        /**
         * Passed to the journal as its size cap: 2 × 1024 × 1024 = 2,097,152 bytes.
         */
        const val MAX_ENCRYPTED_BYTES = 2 * 1024 * 1024
        const val MAX_FIELD_BYTES = 16 * 1024
        /**
         * Shared by decode's count check and Retention, so any list Retention accepts always
         * passes decode's count check.
         */
        const val MAX_RECORDS = 32
        const val MAX_RETRY_ATTEMPTS = 10_000
    }
}
