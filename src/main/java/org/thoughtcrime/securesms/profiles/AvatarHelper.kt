package org.thoughtcrime.securesms.profiles

import android.content.Context
import java.io.File
import java.io.InputStream
import org.thoughtcrime.securesms.recipients.RecipientId

/**
 * The recipients' local avatar files, one per recipient under the app's files folder.
 */
object AvatarHelper {

    private const val AVATAR_DIRECTORY = "avatars"

    @JvmStatic
    fun hasAvatar(context: Context, recipientId: RecipientId): Boolean = avatarFile(context, recipientId).exists()

    /** Replaces the recipient's avatar with the bytes of inputStream (written whole, then moved in). */
    @JvmStatic
    fun setAvatar(context: Context, recipientId: RecipientId, inputStream: InputStream) {
        val target = avatarFile(context, recipientId)
        val temp = File(target.parentFile, target.name + ".tmp")
        temp.outputStream().use { inputStream.copyTo(it) }
        if (!temp.renameTo(target)) {
            temp.delete()
            throw java.io.IOException("Could not store the avatar of ${recipientId.serialize()}")
        }
    }

    @JvmStatic
    fun delete(context: Context, recipientId: RecipientId) {
        avatarFile(context, recipientId).delete()
    }

    private fun avatarFile(context: Context, recipientId: RecipientId): File {
        val directory = File(context.filesDir, AVATAR_DIRECTORY)
        directory.mkdirs()
        return File(directory, recipientId.serialize())
    }
}
