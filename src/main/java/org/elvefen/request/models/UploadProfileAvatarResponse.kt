/*
 * Pairs a message with an optional avatar that defaults to null.
 */
package org.elvefen.request.models

data class UploadProfileAvatarResponse(
    var message: String?,
    var avatar: AvatarResponse? = null,
)
