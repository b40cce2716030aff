/*
 * Remote profile calls that upsert the name with optional avatar bytes, file name and content
 * type, or delete the avatar. Both may throw IOException.
 */
package org.elvefen.authv2.data

import java.io.IOException

internal interface AuthV2SocialProfileGateway {
    @Throws(IOException::class)
    fun upsertProfile(
        name: String,
        avatar: ByteArray?,
        avatarFileName: String?,
        avatarContentType: String?,
    )

    @Throws(IOException::class)
    fun deleteAvatar()
}
