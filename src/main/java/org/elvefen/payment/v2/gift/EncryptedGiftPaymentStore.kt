/*
 * Keeps up to 16 gift payment records in one encrypted journal and converts them to and from a
 * compact binary form. read decrypts the journal and decodes it through Codec, turning any failure
 * into an Unreadable result instead of throwing. upsert and remove go through readable, which
 * turns that result back into a list or an IOException, then re-encode the whole list and hand it
 * back to the journal. All three public methods hold this instance's lock, so each
 * read-modify-write finishes before another call on the same store can start. Codec writes a
 * header, a count and then each record field by field, and decode reads them back in the same
 * order, checking sizes at every step.
 */
package org.elvefen.payment.v2.gift

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.elvefen.authv2.data.AuthV2EncryptedAtomicJournal
import org.elvefen.payment.v2.domain.GooglePlayContext
import org.elvefen.payment.v2.domain.OtpPolicy
import org.elvefen.payment.v2.domain.PaymentMoney
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentSource

/**
 * Implements GiftPaymentStore over the journal and holds no records in memory, so every call
 * starts from what the journal currently holds.
 */
internal class EncryptedGiftPaymentStore(
    context: Context,
) : GiftPaymentStore {
    /**
     * Every read, write and clear in this store goes through this one journal instance, and a null
     * from its read is what the store reports as Empty.
     */
    private val journal = AuthV2EncryptedAtomicJournal(
        context = context,
        fileName = "payments_v2_gift_journal.bin",
        aesAlias = "link.payments.v2.gift.aes",
        rsaAlias = "link.payments.v2.gift.rsa",
        aad = "link/payments/v2/gift/journal/1",
        maxEncryptedBytes = MAX_ENCRYPTED_BYTES,
    )

    @Synchronized
    override fun read(): GiftPaymentStoreReadResult {
        // Catching Throwable means keystore, decryption and decode failures all come back as
        // Unreadable with the original error, so callers of read never receive an exception.
        return try {
            // A null journal read means nothing is stored and is reported as Empty, which is
            // distinct from a journal that exists but fails to decode.
            val plaintext = journal.read()
                ?: return GiftPaymentStoreReadResult.Empty
            GiftPaymentStoreReadResult.Ready(Codec.decode(plaintext))
        } catch (error: Throwable) {
            GiftPaymentStoreReadResult.Unreadable(error)
        }
    }

    @Synchronized
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    override fun upsert(record: GiftPaymentRecord) {
        // Any record with the same localId is dropped and the new one is appended, so ids stay
        // unique; stored ids a and b plus an upsert of b give a and the new b, still two records.
        val next = readable().filterNot { it.localId == record.localId } + record
        // The limit is checked before writing, so a full journal is left untouched. With 16 stored
        // records, a new localId makes 17 and throws, while updating one of the 16 stays at 16 and
        // succeeds.
        if (next.size > MAX_RECORDS) {
            throw IOException("Gift journal is full")
        }
        // Records are stored newest first by updatedAtEpochMillis. An encode failure, such as an
        // oversized string, throws before the journal is written.
        journal.write(
            Codec.encode(next.sortedByDescending { it.updatedAtEpochMillis }),
        )
    }

    @Synchronized
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    override fun remove(localId: String) {
        // The remaining records keep the order they were read in, with no re-sort. An unknown
        // localId leaves the list unchanged, and the list is still written back.
        val next = readable().filterNot { it.localId == localId }
        // When the last record goes, the journal is cleared instead of storing an encoded empty
        // list, so a later read reports Empty rather than Ready with no records.
        if (next.isEmpty()) {
            journal.clear()
        } else {
            journal.write(Codec.encode(next))
        }
    }

    /**
     * Turns read's result into a list for the mutating methods. An unreadable journal throws with
     * the original cause, so upsert and remove never overwrite data they could not decode. It is
     * called inside their synchronized bodies and re-enters the same lock through read.
     */
    @Throws(IOException::class)
    private fun readable(): List<GiftPaymentRecord> {
        return when (val result = read()) {
            GiftPaymentStoreReadResult.Empty -> emptyList()
            is GiftPaymentStoreReadResult.Ready -> result.records
            is GiftPaymentStoreReadResult.Unreadable -> {
                throw IOException("Gift journal cannot be read", result.cause)
            }
        }
    }

    /**
     * Binary layout: magic, version, record count, then each record field by field.
     * Nullable values are prefixed with a presence flag.
     */
    object Codec {
        @Throws(IOException::class)
        fun encode(records: List<GiftPaymentRecord>): ByteArray =
            ByteArrayOutputStream().use { bytes ->
                DataOutputStream(bytes).use { output ->
                    output.writeInt(MAGIC)
                    // DataOutputStream writes ints big-endian, so magic, version and count take
                    // four bytes each, a 12-byte header.
                    output.writeInt(VERSION)
                    // decode trusts this count to know how many records follow, so it must equal
                    // the number of records written.
                    output.writeInt(records.size)
                    records.forEach { output.writeRecord(it) }
                }
                // The byte array is taken after the DataOutputStream block has closed and flushed,
                // so every written byte is included.
                bytes.toByteArray()
            }

        @Throws(IOException::class)
        fun decode(bytes: ByteArray): List<GiftPaymentRecord> =
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                if (input.readInt() != MAGIC || input.readInt() != VERSION) {
                    // Because || short-circuits, a wrong magic throws before the version is read.
                    // Input that runs out early raises EOFException, which read also reports as
                    // Unreadable.
                    throw IOException("Unsupported gift journal")
                }
                val size = input.readInt()
                // A negative count or one above 16 is rejected before List allocates anything.
                if (size !in 0..MAX_RECORDS) throw IOException("Invalid gift journal size")
                List(size) { input.readRecord() }.also {
                    // ByteArrayInputStream reports exactly the unread bytes, so any byte left
                    // after the last record counts as corruption rather than being ignored.
                    if (input.available() != 0) throw IOException("Trailing gift journal data")
                }
            }

        /**
         * This field order is the storage format. Nothing but position marks where a field lives,
         * so readRecord must read the same fields in the same order and with the same widths.
         */
        @Throws(IOException::class)
        private fun DataOutputStream.writeRecord(record: GiftPaymentRecord) {
            writeString(record.localId)
            writeString(record.draft.payerAccountId)
            writeInt(record.draft.product.kind.wire())
            writeString(record.draft.product.ownerProductId)
            writeLong(record.draft.receiverUserId)
            writeString(record.draft.congratulationMessage)
            writeInt(record.draft.senderVisibility.wire())
            writeNullableString(record.draft.giftStyleId)
            writeInt(record.draft.provider.wire())
            writeInt(record.draft.source.wire())
            writeString(record.createIdempotencyKey)
            // The phase is written through its own wireCode, while the other enums use the private
            // wire tables in this object.
            writeInt(record.phase.wireCode)
            writeNullableString(record.intentId)
            writeNullableString(record.transactionId)
            // writeGoogleContext and writeMoney each write their own presence flag, so a null
            // context or amount costs one byte.
            writeGoogleContext(record.googlePlayContext)
            writeNullableString(record.purchaseToken)
            writeNullableString(record.pendingOtpCode)
            writeMoney(record.amount)
            writeNullableLong(record.otpPolicy.expiresAtEpochSeconds)
            writeNullableInt(record.otpPolicy.maxAttempts)
            writeNullableInt(record.otpPolicy.attemptsLeft)
            writeNullableInt(record.otpPolicy.resendsLeft)
            writeLong(record.otpPolicy.retryAfterSeconds)
            writeNullableLong(record.otpResendAvailableAtEpochMillis)
            writeNullableString(record.pendingResendIdempotencyKey)
            writeInt(record.lastStatus.wire())
            writeInt(record.lastError.wire())
            writeInt(record.retryAttempt)
            writeNullableLong(record.nextAttemptAtEpochMillis)
            writeLong(record.createdAtEpochMillis)
            writeLong(record.updatedAtEpochMillis)
        }

        @Throws(IOException::class)
        private fun DataInputStream.readRecord(): GiftPaymentRecord {
            val localId = readString(MAX_STRING_BYTES)
            // payerAccountId is read second, right after localId, to follow writeRecord, even
            // though it is passed last to GiftPaymentDraft.
            val payerAccountId = readString(MAX_STRING_BYTES)
            val product = GiftProduct(
                kind = readInt().toGiftProductKind(),
                ownerProductId = readString(MAX_STRING_BYTES),
            )
            val receiverUserId = readLong()
            val message = readString(MAX_STRING_BYTES)
            val visibility = readInt().toGiftVisibility()
            val giftStyleId = readNullableString(MAX_STRING_BYTES)
            val provider = readInt().toPaymentProvider()
            val source = readInt().toPaymentSource()
            val draft = GiftPaymentDraft(
                product = product,
                receiverUserId = receiverUserId,
                congratulationMessage = message,
                senderVisibility = visibility,
                giftStyleId = giftStyleId,
                provider = provider,
                source = source,
                payerAccountId = payerAccountId,
            )
            // Kotlin evaluates named arguments in the order they are written, so the argument
            // order of this call is the read order and must keep matching writeRecord.
            return GiftPaymentRecord(
                localId = localId,
                draft = draft,
                createIdempotencyKey = readString(MAX_STRING_BYTES),
                phase = GiftPaymentPhase.fromWire(readInt()),
                intentId = readNullableString(MAX_STRING_BYTES),
                transactionId = readNullableString(MAX_STRING_BYTES),
                googlePlayContext = readGoogleContext(),
                purchaseToken = readNullableString(MAX_STRING_BYTES),
                pendingOtpCode = readNullableString(MAX_STRING_BYTES),
                amount = readMoney(),
                otpPolicy = OtpPolicy(
                    expiresAtEpochSeconds = readNullableLong(),
                    maxAttempts = readNullableInt(),
                    attemptsLeft = readNullableInt(),
                    resendsLeft = readNullableInt(),
                    retryAfterSeconds = readLong(),
                ),
                otpResendAvailableAtEpochMillis = readNullableLong(),
                pendingResendIdempotencyKey = readNullableString(MAX_STRING_BYTES),
                lastStatus = readInt().toGiftStatusKind(),
                lastError = readInt().toGiftErrorKind(),
                retryAttempt = readInt().also {
                    // Only retry counts from 0 to MAX_RETRY_ATTEMPTS decode; any other value makes
                    // the whole journal unreadable.
                    if (it !in 0..MAX_RETRY_ATTEMPTS) throw IOException("Invalid retry")
                },
                nextAttemptAtEpochMillis = readNullableLong(),
                createdAtEpochMillis = readLong(),
                updatedAtEpochMillis = readLong(),
            )
        }

        @Throws(IOException::class)
        private fun DataInputStream.readString(maxBytes: Int): String {
            val size = readInt()
            // The length must fit both the limit and the bytes still unread, so a corrupted length
            // such as 2000000000 fails here instead of allocating a huge buffer. readFully then
            // fills exactly size bytes.
            if (size !in 0..maxBytes || size > available()) throw IOException("Invalid string size")
            return ByteArray(size).also(this::readFully).toString(Charsets.UTF_8)
        }

        @Throws(IOException::class)
        private fun DataOutputStream.writeString(value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            // The limit counts UTF-8 bytes, not characters: 3000 three-byte characters make 9000
            // bytes and are rejected, while 8192 ASCII characters fit exactly.
            if (bytes.size > MAX_STRING_BYTES) throw IOException("Gift journal value too large")
            writeInt(bytes.size)
            write(bytes)
        }

        @Throws(IOException::class)
        private fun DataOutputStream.writeNullableString(value: String?) {
            // The flag is one byte, 1 when present and 0 for null. A present value follows it, and
            // null writes nothing more.
            writeBoolean(value != null)
            value?.let { writeString(it) }
        }

        /**
         * readBoolean treats any nonzero flag byte as present.
         */
        @Throws(IOException::class)
        private fun DataInputStream.readNullableString(maxBytes: Int): String? =
            if (readBoolean()) readString(maxBytes) else null

        @Throws(IOException::class)
        private fun DataOutputStream.writeNullableLong(value: Long?) {
            // A present long costs nine bytes, the flag plus eight, and null costs one.
            writeBoolean(value != null)
            value?.let(this::writeLong)
        }

        @Throws(IOException::class)
        private fun DataInputStream.readNullableLong(): Long? =
            if (readBoolean()) readLong() else null

        @Throws(IOException::class)
        private fun DataOutputStream.writeNullableInt(value: Int?) {
            writeBoolean(value != null)
            value?.let(this::writeInt)
        }

        @Throws(IOException::class)
        private fun DataInputStream.readNullableInt(): Int? =
            if (readBoolean()) readInt() else null

        @Throws(IOException::class)
        private fun DataOutputStream.writeGoogleContext(value: GooglePlayContext?) {
            writeBoolean(value != null)
            // Returning right after a false flag keeps a null context to that one byte, matching
            // readGoogleContext, which then reads nothing more.
            if (value == null) return
            writeString(value.productId)
            writeNullableString(value.basePlanId)
            writeString(value.obfuscatedAccountId)
            writeString(value.obfuscatedProfileId)
        }

        @Throws(IOException::class)
        private fun DataInputStream.readGoogleContext(): GooglePlayContext? =
            if (readBoolean()) {
                // Fields are read in writeGoogleContext's order: productId, the nullable
                // basePlanId, then the account and profile strings.
                GooglePlayContext(
                    productId = readString(MAX_STRING_BYTES),
                    basePlanId = readNullableString(MAX_STRING_BYTES),
                    obfuscatedAccountId = readString(MAX_STRING_BYTES),
                    obfuscatedProfileId = readString(MAX_STRING_BYTES),
                )
            } else {
                null
            }

        @Throws(IOException::class)
        private fun DataOutputStream.writeMoney(value: PaymentMoney?) {
            writeBoolean(value != null)
            if (value == null) return
            // An amount is stored as two strings, decimalValue first and currency second.
            writeString(value.decimalValue)
            writeString(value.currency)
        }

        @Throws(IOException::class)
        private fun DataInputStream.readMoney(): PaymentMoney? =
            if (readBoolean()) {
                // The two strings are passed by position, in the order writeMoney wrote them.
                PaymentMoney(readString(MAX_STRING_BYTES), readString(MAX_STRING_BYTES))
            } else {
                null
            }

        /**
         * Every kind other than PREMIUM is written as 2, which toGiftProductKind reads back as
         * STICKER.
         */
        private fun GiftProductKind.wire(): Int = if (this == GiftProductKind.PREMIUM) 1 else 2

        @Throws(IOException::class)
        private fun Int.toGiftProductKind(): GiftProductKind = when (this) {
            1 -> GiftProductKind.PREMIUM
            2 -> GiftProductKind.STICKER
            else -> throw IOException("Unknown gift product")
        }

        /**
         * Every visibility other than VISIBLE is written as 2, which toGiftVisibility reads back
         * as ANONYMOUS.
         */
        private fun GiftSenderVisibility.wire(): Int =
            if (this == GiftSenderVisibility.VISIBLE) 1 else 2

        @Throws(IOException::class)
        private fun Int.toGiftVisibility(): GiftSenderVisibility = when (this) {
            1 -> GiftSenderVisibility.VISIBLE
            2 -> GiftSenderVisibility.ANONYMOUS
            else -> throw IOException("Unknown visibility")
        }

        /**
         * Every provider other than TMCELL is written as 2, which toPaymentProvider reads back as
         * GOOGLE_PLAY.
         */
        private fun org.elvefen.payment.v2.domain.PaymentProvider.wire(): Int =
            if (this == org.elvefen.payment.v2.domain.PaymentProvider.TMCELL) 1 else 2

        @Throws(IOException::class)
        private fun Int.toPaymentProvider() = when (this) {
            1 -> org.elvefen.payment.v2.domain.PaymentProvider.TMCELL
            2 -> org.elvefen.payment.v2.domain.PaymentProvider.GOOGLE_PLAY
            else -> throw IOException("Unknown provider")
        }

        /**
         * These numbers are what sits on disk, so this table and toPaymentSource must stay exact
         * inverses, and renumbering a constant makes stored journals decode to a different source.
         * The when has no else, so a new PaymentSource constant will not compile until it gets a
         * number here.
         */
        private fun PaymentSource.wire(): Int = when (this) {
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

        /**
         * Numbers outside 0 to 10 throw, which makes the whole journal Unreadable instead of
         * skipping one record.
         */
        @Throws(IOException::class)
        private fun Int.toPaymentSource(): PaymentSource = when (this) {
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
            else -> throw IOException("Unknown source")
        }

        /**
         * Here 0 stands for INVALID_RESPONSE, unlike the error table, where 0 is NONE.
         */
        private fun GiftIntentStatusKind.wire(): Int = when (this) {
            GiftIntentStatusKind.INVALID_RESPONSE -> 0
            GiftIntentStatusKind.AWAITING_PAYMENT -> 1
            GiftIntentStatusKind.PAYMENT_PENDING -> 2
            GiftIntentStatusKind.PAID -> 3
            GiftIntentStatusKind.FULFILLED -> 4
            GiftIntentStatusKind.READY_TO_ACTIVATE -> 5
            GiftIntentStatusKind.FAILED -> 6
            GiftIntentStatusKind.EXPIRED -> 7
            GiftIntentStatusKind.REFUNDED -> 8
            GiftIntentStatusKind.REFUND_REVERSED -> 9
        }

        /**
         * Must mirror the status table above; numbers outside 0 to 9 throw.
         */
        @Throws(IOException::class)
        private fun Int.toGiftStatusKind(): GiftIntentStatusKind = when (this) {
            0 -> GiftIntentStatusKind.INVALID_RESPONSE
            1 -> GiftIntentStatusKind.AWAITING_PAYMENT
            2 -> GiftIntentStatusKind.PAYMENT_PENDING
            3 -> GiftIntentStatusKind.PAID
            4 -> GiftIntentStatusKind.FULFILLED
            5 -> GiftIntentStatusKind.READY_TO_ACTIVATE
            6 -> GiftIntentStatusKind.FAILED
            7 -> GiftIntentStatusKind.EXPIRED
            8 -> GiftIntentStatusKind.REFUNDED
            9 -> GiftIntentStatusKind.REFUND_REVERSED
            else -> throw IOException("Unknown gift status")
        }

        /**
         * Also exhaustive with no else, so each GiftErrorKind needs a number here and the same
         * number in toGiftErrorKind.
         */
        private fun GiftErrorKind.wire(): Int = when (this) {
            GiftErrorKind.NONE -> 0
            GiftErrorKind.INVALID_RESPONSE -> 1
            GiftErrorKind.INVALID_RECEIVER -> 2
            GiftErrorKind.RECEIVER_UNAVAILABLE -> 3
            GiftErrorKind.BLOCKED -> 4
            GiftErrorKind.INVALID_PRODUCT -> 5
            GiftErrorKind.INVALID_STYLE -> 6
            GiftErrorKind.RATE_LIMITED -> 7
            GiftErrorKind.IDEMPOTENCY_CONFLICT -> 8
            GiftErrorKind.INVALID_PROOF -> 9
            GiftErrorKind.PROVIDER_REJECTED -> 10
            GiftErrorKind.OTP_INVALID -> 11
            GiftErrorKind.OTP_EXPIRED -> 12
            GiftErrorKind.OTP_EXHAUSTED -> 13
            GiftErrorKind.INSUFFICIENT_FUNDS -> 14
            GiftErrorKind.PROVIDER_UNAVAILABLE -> 15
            GiftErrorKind.PRODUCT_ALREADY_OWNED -> 16
            GiftErrorKind.PRODUCT_PURCHASE_PENDING -> 17
        }

        /**
         * Values 0 to 17 decode, and any other value throws.
         */
        @Throws(IOException::class)
        private fun Int.toGiftErrorKind(): GiftErrorKind = when (this) {
            0 -> GiftErrorKind.NONE
            1 -> GiftErrorKind.INVALID_RESPONSE
            2 -> GiftErrorKind.INVALID_RECEIVER
            3 -> GiftErrorKind.RECEIVER_UNAVAILABLE
            4 -> GiftErrorKind.BLOCKED
            5 -> GiftErrorKind.INVALID_PRODUCT
            6 -> GiftErrorKind.INVALID_STYLE
            7 -> GiftErrorKind.RATE_LIMITED
            8 -> GiftErrorKind.IDEMPOTENCY_CONFLICT
            9 -> GiftErrorKind.INVALID_PROOF
            10 -> GiftErrorKind.PROVIDER_REJECTED
            11 -> GiftErrorKind.OTP_INVALID
            12 -> GiftErrorKind.OTP_EXPIRED
            13 -> GiftErrorKind.OTP_EXHAUSTED
            14 -> GiftErrorKind.INSUFFICIENT_FUNDS
            15 -> GiftErrorKind.PROVIDER_UNAVAILABLE
            16 -> GiftErrorKind.PRODUCT_ALREADY_OWNED
            17 -> GiftErrorKind.PRODUCT_PURCHASE_PENDING
            else -> throw IOException("Unknown gift error")
        }
    }

    private companion object {
        /**
         * decode rejects any input whose first four bytes differ from this value.
         */
        const val MAGIC = 0x4C474654
        /**
         * decode accepts only this version, so a journal carrying any other number is reported as
         * Unreadable.
         */
        const val VERSION = 1
        /**
         * Shared by upsert's capacity check and decode's count check, so the store never writes
         * more records than it can read back.
         */
        const val MAX_RECORDS = 16
        /**
         * The per-string limit of 8192 UTF-8 bytes, checked when writing and again when reading.
         */
        const val MAX_STRING_BYTES = 8 * 1024
        const val MAX_RETRY_ATTEMPTS = 1_000_000
        /**
         * 512 KiB, passed to the journal as its maxEncryptedBytes.
         */
        const val MAX_ENCRYPTED_BYTES = 512 * 1024
    }
}
