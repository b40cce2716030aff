/*
 * Saves the user's social profile name through SocialV2Api. When avatar bytes are given, it also
 * runs a three-step avatar flow: the profile request declares the avatar metadata, the raw bytes
 * are PUT to the upload URL that comes back, and the returned upload ID is then confirmed. Every
 * API call goes through executeOrThrow, so an error at any step throws an IOException and skips
 * the steps after it.
 */
package org.elvefen.authv2.data

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.elvefen.request.ApiResult
import org.elvefen.request.StorageClient
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.executeAndWrap
import org.elvefen.request.models.ConfirmAvatar
import org.elvefen.request.models.UpdateProfileAvatar
import org.elvefen.request.models.UploadProfileInfo
import retrofit2.Call

class HttpAuthV2SocialProfileGateway(
  private val api: SocialV2Api,
  private val storageClient: StorageClient
) : AuthV2SocialProfileGateway {
  @Throws(IOException::class)
  override fun upsertProfile(
    name: String,
    avatar: ByteArray?,
    avatarFileName: String?,
    avatarContentType: String?
  ) {
    val response = executeOrThrow(
      api.uploadProfileInfo(
        UploadProfileInfo(
          profileName = name,
          avatar = avatar?.let {
            // The declared fileSize is the byte array's length; a missing file name or content
            // type falls back to a JPEG default.
            UpdateProfileAvatar(
              fileName = avatarFileName ?: "profile-avatar.jpg",
              contentType = avatarContentType ?: "image/jpeg",
              fileSize = it.size
            )
          }
        )
      )
    )

    // Without avatar bytes the profile request is the whole update, and its response is not
    // inspected.
    if (avatar == null) {
      return
    }

    // The avatar data, upload URL and upload ID are all checked before any bytes are sent, so an
    // incomplete response fails before the upload starts.
    val avatarResponse = response?.avatar
      ?: throw IOException("Social profile response is missing avatar upload data")
    val uploadUrl = avatarResponse.uploadUrl?.takeIf(String::isNotBlank)
      ?: throw IOException("Social profile response is missing avatar upload URL")
    val uploadId = avatarResponse.uploadId?.takeIf(String::isNotBlank)
      ?: throw IOException("Social profile response is missing avatar upload ID")
    uploadAvatar(uploadUrl, avatar)
    // Confirmation is reached only after the PUT returned a successful status, because
    // uploadAvatar throws otherwise.
    executeOrThrow(api.confirmAvatarUpload(ConfirmAvatar(uploadId)))
  }

  @Throws(IOException::class)
  override fun deleteAvatar() {
    executeOrThrow(api.deleteAvatar())
  }

  @Throws(IOException::class)
  private fun uploadAvatar(url: String, avatar: ByteArray) {
    if (!url.startsWith("https://")) {
      throw IOException("Social avatar upload URL is not HTTPS")
    }

    val request = Request.Builder()
      .url(url)
      .put(avatar.toRequestBody("application/octet-stream".toMediaType()))
      .build()
    // The use block closes the response. Any unsuccessful status, for example 403, becomes an
    // IOException that carries the code.
    storageClient.client.newCall(request).execute().use { response ->
      if (!response.isSuccessful) {
        throw IOException("Social avatar upload failed with HTTP ${response.code}")
      }
    }
  }

  @Throws(IOException::class)
  private fun <T> executeOrThrow(call: Call<T>): T {
    // The error's cause is kept as the IOException's cause, so callers can still inspect the
    // underlying failure.
    return when (val result = call.executeAndWrap()) {
      is ApiResult.Success -> result.data
      is ApiResult.Error -> throw IOException("Social profile request failed", result.e)
    }
  }
}
