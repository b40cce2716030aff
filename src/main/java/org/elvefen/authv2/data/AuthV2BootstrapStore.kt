/*
 * Defines a store for bootstrap records and the binary encoding of a record's optional sections,
 * written with DataOutputStream and read back with DataInputStream in the same field order. Each
 * optional section starts with a presence boolean, and nullable byte fields use a length of -1 for
 * null. The readers range-check every length and count against the limits below and throw
 * IOException on bad or inconsistent data. The isEncodable checks test in-memory values against
 * the same size limits.
 */
package org.elvefen.authv2.data

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

interface AuthV2BootstrapStore {
    fun read(): AuthV2BootstrapReadResult
    fun write(record: AuthV2BootstrapRecord)
    fun clear()
}

/**
 * Limits for string fields are counted in UTF-8 bytes, not characters; readers reject larger
 * lengths and isEncodable returns false for larger values.
 */
private const val MAX_PROFILE_NAME_BYTES = 1024

private const val MAX_PROFILE_AVATAR_METADATA_BYTES = 1024

private const val MAX_CLOUD_ENCRYPTION_KEY_BYTES = 8192

private const val MAX_CLOUD_FILE_ID_BYTES = 512

private const val MAX_CLOUD_BACKUP_FILES = 2048

/**
 * Upper bound on one-time prekey IDs in a batch; the reader also requires at least one.
 */
private const val MAX_JOURNALED_ONE_TIME_PREKEYS = 1000

internal fun DataOutputStream.writeNullableBytes(value: ByteArray?) {
    // A length of -1 marks a null value.
    if (value == null) {
        writeInt(-1)
    } else {
        // Non-null values use the writeSized layout, so an empty array writes length 0 and stays
        // distinct from null.
        writeSized(value)
    }
}

internal fun DataOutputStream.writeNullableString(value: String?) {
    // Null passes through as the -1 marker; readNullableString reverses this with UTF-8 decoding.
    writeNullableBytes(value?.toByteArray(Charsets.UTF_8))
}

/**
 * Layout is a presence flag, then the signed prekey ID, the count and each one-time ID; no limit
 * is checked while writing.
 */
internal fun DataOutputStream.writeNullablePreKeyBatch(value: AuthV2PreKeyBatch?) {
    writeBoolean(value != null)
    if (value != null) {
        writeInt(value.signedPreKeyId)
        writeInt(value.oneTimePreKeyIds.size)
        value.oneTimePreKeyIds.forEach(::writeInt)
    }
}

internal fun DataOutputStream.writeNullableStagedProfile(value: AuthV2StagedProfile?) {
    writeBoolean(value != null)
    // Returns right after the false flag, so a null profile takes a single byte.
    value ?: return
    writeSized(value.name.toByteArray(Charsets.UTF_8))
    // The avatar action is stored as its wireCode and decoded through fromWireCode.
    writeInt(value.avatarAction.wireCode)
    writeNullableString(value.avatarFileName)
    writeNullableString(value.avatarContentType)
    writeBoolean(value.socialUpdateRequired)
}

internal fun DataOutputStream.writeNullableCloudRestore(value: AuthV2CloudRestoreCheckpoint?) {
    writeBoolean(value != null)
    if (value == null) return
    writeSized(value.encryptionKey.toByteArray(Charsets.UTF_8))
    writeInt(value.messageFileIds.size)
    value.messageFileIds.forEach { fileId ->
        writeSized(fileId.toByteArray(Charsets.UTF_8))
    }
    writeNullableString(value.settingsFileId)
    writeInt(value.completedMessageCount)
    writeBoolean(value.settingsImported)
    writeBoolean(value.finalizationComplete)
    writeLong(value.totalSizeBytes)
    // A flag comes before the optional timestamp so the reader knows whether a long follows.
    writeBoolean(value.createdAtEpochMillis != null)
    value.createdAtEpochMillis?.let(::writeLong)
}

internal fun DataInputStream.readNullableBytes(maxBytes: Int): ByteArray? {
    val length = readInt()
    // -1 is the only negative length accepted; any other length outside 0..maxBytes throws before
    // the array is allocated, so a corrupt length cannot request a huge buffer.
    if (length == -1) return null
    if (length !in 0..maxBytes) {
        throw IOException("Invalid nullable field in Auth V2 bootstrap data")
    }
    return ByteArray(length).also(::readFully)
}

internal fun DataInputStream.readNullableString(maxBytes: Int): String? =
    readNullableBytes(maxBytes)?.toString(Charsets.UTF_8)

internal fun DataInputStream.readNullablePreKeyBatch(): AuthV2PreKeyBatch? {
    if (!readBoolean()) return null
    val signedPreKeyId = readInt()
    val count = readInt()
    // Example: a count of 0 or 1001 throws, as does a negative signed prekey ID.
    if (signedPreKeyId < 0 || count !in 1..MAX_JOURNALED_ONE_TIME_PREKEYS) {
        throw IOException("Invalid prekey batch in Auth V2 bootstrap data")
    }
    return AuthV2PreKeyBatch(
        signedPreKeyId = signedPreKeyId,
        oneTimePreKeyIds = List(count) {
            // Each ID is checked as it is read, and one negative ID aborts the whole batch.
            readInt().takeIf { id -> id >= 0 }
                ?: throw IOException("Invalid one-time prekey ID in Auth V2 bootstrap data")
        },
    )
}

internal fun DataInputStream.readNullableStagedProfile(): AuthV2StagedProfile? {
    if (!readBoolean()) return null
    val name = readSized(MAX_PROFILE_NAME_BYTES).toString(Charsets.UTF_8)
    val avatarAction = AuthV2ProfileAvatarAction.fromWireCode(readInt())
    val avatarFileName = readNullableString(MAX_PROFILE_AVATAR_METADATA_BYTES)
    val avatarContentType = readNullableString(MAX_PROFILE_AVATAR_METADATA_BYTES)
    val socialUpdateRequired = readBoolean()
    // A blank name is rejected, and REPLACE needs both a non-blank file name and content type;
    // other actions allow them to be null.
    if (name.isBlank()) {
        throw IOException("Invalid staged Auth V2 profile name")
    }
    if (
        avatarAction == AuthV2ProfileAvatarAction.REPLACE &&
        (avatarFileName.isNullOrBlank() || avatarContentType.isNullOrBlank())
    ) {
        throw IOException("Missing staged Auth V2 avatar metadata")
    }
    return AuthV2StagedProfile(
        name = name,
        avatarAction = avatarAction,
        avatarFileName = avatarFileName,
        avatarContentType = avatarContentType,
        socialUpdateRequired = socialUpdateRequired,
    )
}

internal fun DataInputStream.readNullableCloudRestore(): AuthV2CloudRestoreCheckpoint? {
    if (!readBoolean()) return null
    val encryptionKey = readSized(MAX_CLOUD_ENCRYPTION_KEY_BYTES).toString(Charsets.UTF_8)
    val fileCount = readInt()
    if (fileCount !in 0..MAX_CLOUD_BACKUP_FILES) {
        throw IOException("Invalid cloud backup file count")
    }
    val checkpoint = AuthV2CloudRestoreCheckpoint(
        encryptionKey = encryptionKey,
        messageFileIds = List(fileCount) {
            // Named arguments are evaluated in the order written, which matches
            // writeNullableCloudRestore, so the two must stay in the same field order.
            readSized(MAX_CLOUD_FILE_ID_BYTES).toString(Charsets.UTF_8)
        },
        settingsFileId = readNullableString(MAX_CLOUD_FILE_ID_BYTES),
        completedMessageCount = readInt(),
        settingsImported = readBoolean(),
        finalizationComplete = readBoolean(),
        totalSizeBytes = readLong(),
        createdAtEpochMillis = if (readBoolean()) readLong() else null,
    )
    // The decoded checkpoint must also pass the same limit and consistency rules that isEncodable
    // applies before writing.
    if (!checkpoint.isEncodable()) {
        throw IOException("Invalid Auth V2 cloud restore checkpoint")
    }
    return checkpoint
}

internal fun DataOutputStream.writeSized(value: ByteArray) {
    writeInt(value.size)
    write(value)
}

/**
 * Unlike readNullableBytes, -1 is rejected here, so a field written by writeSized never decodes as
 * null.
 */
internal fun DataInputStream.readSized(maxBytes: Int): ByteArray {
    val length = readInt()
    if (length !in 0..maxBytes) throw IOException("Invalid sized field in Auth V2 bootstrap data")
    return ByteArray(length).also(::readFully)
}

/**
 * Null counts as zero bytes, so an absent optional string always fits its limit.
 */
internal fun String?.utf8Size(): Int =
    this?.toByteArray(Charsets.UTF_8)?.size ?: 0

/**
 * Checks only the one-time ID count against the limit.
 */
internal fun AuthV2PreKeyBatch?.isEncodable(): Boolean =
    this == null || oneTimePreKeyIds.size <= MAX_JOURNALED_ONE_TIME_PREKEYS

internal fun AuthV2StagedProfile?.isEncodable(): Boolean {
    if (this == null) return true
    return name.toByteArray(Charsets.UTF_8).size <= MAX_PROFILE_NAME_BYTES &&
        avatarFileName.utf8Size() <= MAX_PROFILE_AVATAR_METADATA_BYTES &&
        avatarContentType.utf8Size() <= MAX_PROFILE_AVATAR_METADATA_BYTES
}

internal fun AuthV2CloudRestoreCheckpoint?.isEncodable(): Boolean {
    if (this == null) return true
    // Fails on a blank or oversize key, too many files, blank, oversize or duplicate file IDs, a
    // blank or oversize settings ID, or a completed count outside 0..file count; for example, with
    // IDs [a, b], a count of 3 fails and 2 passes.
    if (
        encryptionKey.isBlank() ||
        encryptionKey.utf8Size() > MAX_CLOUD_ENCRYPTION_KEY_BYTES ||
        messageFileIds.size > MAX_CLOUD_BACKUP_FILES ||
        messageFileIds.any { fileId ->
            fileId.isBlank() || fileId.utf8Size() > MAX_CLOUD_FILE_ID_BYTES
        } ||
        messageFileIds.distinct().size != messageFileIds.size ||
        (
            settingsFileId != null &&
                (settingsFileId.isBlank() || settingsFileId.utf8Size() > MAX_CLOUD_FILE_ID_BYTES)
            ) ||
        completedMessageCount !in 0..messageFileIds.size
    ) {
        return false
    }
    if (totalSizeBytes < 0L) return false
    // A finalized checkpoint must have every message file done and, when a settings file exists,
    // settings imported; for example, finalizationComplete with 1 of 2 messages done returns
    // false.
    return !(
        finalizationComplete &&
            (
                completedMessageCount != messageFileIds.size ||
                    (settingsFileId != null && !settingsImported)
                )
        )
}
