/*
 * Converts a nullable ProfileData into a domain Profile and passes null straight through. The
 * profile name and username go through sanitized, which checks each character with isVisible. On
 * API level N and later isVisible asks ICU whether the character is default-ignorable; on older
 * versions it looks the character up in FALLBACK_INVISIBLE instead.
 */
package org.elvefen.data.mapper

import android.icu.lang.UCharacter
import android.icu.lang.UProperty
import android.os.Build
import org.elvefen.domain.model.Profile
import org.elvefen.request.models.ProfileData

class ProfileDataMapper : Mapper<ProfileData?, Profile?> {
    override fun transform(data: ProfileData?): Profile? {
        return data?.let {
            Profile(
                id = it.id.toString(),
                numericId = it.id,
                profileName = it.profileName.sanitized(),
                username = it.username.sanitized(),
                description = it.description,
                avatar = it.avatars?.small?.url?.takeIf(CharSequence::isNotEmpty) ?: it.avatar,
                isSubscribed = it.isSubscribed,
                isSelf = it.isSelf,
                chatId = it.chatData.uuid.takeIf(CharSequence::isNotEmpty),
                membershipTypes = it.membershipTypes,
            )
        }
    }

    // Strings made up only of invisible characters are treated as absent.
    private fun String?.sanitized(): String? {
        if (this.isNullOrEmpty()) return null

        var i = 0
        while (i < length) {
            // The first visible character keeps the whole string as it is, so "\tA" is returned
            // with its tab still in place.
            if (this[i].isVisible()) return this
            i++
        }
        return null
    }

    private fun Char.isVisible(): Boolean {
        // Whitespace counts as invisible before any property check, so a name made only of spaces
        // becomes null.
        if (this.isWhitespace()) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            !UCharacter.hasBinaryProperty(this.code, UProperty.DEFAULT_IGNORABLE_CODE_POINT)
        } else {
            this.code !in FALLBACK_INVISIBLE
        }
    }

    companion object {
        private val FALLBACK_INVISIBLE = intArrayOf(
            0x00AD, 0x034F,
            0x061C, 0x115F, 0x1160,
            0x17B4, 0x17B5,
            0x2800,
            0x3164, 0xFFA0, 0xFEFF,
        )
    }
}
