/*
 * Turns a profile submission into a staged profile, sends it to the social profile gateway, then
 * writes it to the local self recipient. The staged JPEG file is the only state the three steps
 * share. stageLocalProfile writes it when the picture is replaced, updateSocialProfile reads its
 * bytes back, and completeRegistration copies it into the local avatar and then deletes it. The
 * calls must therefore run in that order, and staging again overwrites the earlier picture.
 */
package org.elvefen.authv2.data

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import androidx.core.content.ContextCompat
import org.thoughtcrime.securesms.avatar.ProfileAvatarCatalog
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.profiles.AvatarHelper
import org.thoughtcrime.securesms.profiles.ProfileName
import org.thoughtcrime.securesms.recipients.Recipient
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The profile steps of a new account: the chosen name and picture are staged in the app's files
 * (a photo or preset as a JPEG in [STAGING_DIRECTORY]), sent to the social profile, then written to
 * this account's own recipient.
 */
internal class SignalAuthV2ProfileFinalizationOperations(
  private val application: Application,
  private val socialProfileGateway: AuthV2SocialProfileGateway,
) : AuthV2ProfileFinalizationOperations {

  /**
   * A getter, so the path is rebuilt and the directory created on every access. Each call sees the
   * same single file.
   */
  private val stagedAvatar get() = File(File(application.filesDir, STAGING_DIRECTORY).apply { mkdirs() }, AVATAR_FILE_NAME)

  override fun stageLocalProfile(session: AuthV2VerifiedBootstrapSession, submission: AuthV2ProfileSubmission): AuthV2StagedProfile {
    // The name is trimmed first, so a name of only spaces fails here before any picture is staged.
    val name = submission.name.trim().takeIf { it.isNotEmpty() } ?: throw AuthV2ProfileInputException("Profile name is empty")
    val action = when {
      // When avatarChanged is false the avatar field is not looked at, so even a Preset or
      // LocalImage keeps the current picture and writes no file.
      !submission.avatarChanged -> AuthV2ProfileAvatarAction.KEEP_EXISTING
      else -> when (val avatar = submission.avatar) {
        is AuthV2ProfileAvatarSubmission.ExistingRemote -> AuthV2ProfileAvatarAction.KEEP_EXISTING
        // Initials means no picture: the social avatar is deleted after the upsert, and the local
        // one is deleted on completion.
        AuthV2ProfileAvatarSubmission.Initials -> AuthV2ProfileAvatarAction.REMOVE
        is AuthV2ProfileAvatarSubmission.Preset -> stage(renderPreset(avatar.stableId))
        is AuthV2ProfileAvatarSubmission.LocalImage -> stage(decodeImage(avatar.uri))
      }
    }
    // Only stage() yields REPLACE, so file name and content type are set only when a JPEG was just
    // written.
    val replaced = action == AuthV2ProfileAvatarAction.REPLACE
    return AuthV2StagedProfile(
      name = name,
      avatarAction = action,
      avatarFileName = if (replaced) AVATAR_FILE_NAME else null,
      avatarContentType = if (replaced) JPEG else null,
      socialUpdateRequired = submission.avatarChanged || name != session.pendingProfile.name,
    )
  }

  override fun updateSocialProfile(session: AuthV2VerifiedBootstrapSession, profile: AuthV2StagedProfile) {
    if (!profile.socialUpdateRequired) return
    // Only REPLACE reads the staged file; KEEP_EXISTING and REMOVE send the name alone.
    val avatar = if (profile.avatarAction == AuthV2ProfileAvatarAction.REPLACE) stagedAvatar.readBytes() else null
    socialProfileGateway.upsertProfile(profile.name, avatar, profile.avatarFileName.takeIf { avatar != null }, profile.avatarContentType.takeIf { avatar != null })
    // Removal is a separate call made after the name upsert.
    if (profile.avatarAction == AuthV2ProfileAvatarAction.REMOVE) socialProfileGateway.deleteAvatar()
  }

  override fun completeRegistration(session: AuthV2VerifiedBootstrapSession, profile: AuthV2StagedProfile) {
    // The name and username are written locally even when no social update was needed.
    val self = Recipient.self().id
    SignalDatabase.recipients.setProfileName(self, ProfileName.asGiven(profile.name))
    SignalDatabase.recipients.setUsername(self, session.username)
    when (profile.avatarAction) {
      // A missing staged file skips the replacement without an error, because the takeIf yields
      // null.
      AuthV2ProfileAvatarAction.REPLACE -> stagedAvatar.takeIf { it.exists() }?.inputStream()?.use { AvatarHelper.setAvatar(application, self, it) }
      AuthV2ProfileAvatarAction.REMOVE -> AvatarHelper.delete(application, self)
      AuthV2ProfileAvatarAction.KEEP_EXISTING -> Unit
    }
    // Runs after every action, so no staged picture outlives completion.
    stagedAvatar.delete()
  }

  private fun stage(bitmap: Bitmap): AuthV2ProfileAvatarAction {
    // The image is compressed in memory at quality 85, then written in one go.
    val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()
    stagedAvatar.writeBytes(jpeg)
    return AuthV2ProfileAvatarAction.REPLACE
  }

  private fun decodeImage(uri: String): Bitmap {
    val bitmap = try {
      // A null stream or a null decode result falls through to the "no image" error; an error
      // while opening or decoding is wrapped as unreadable.
      application.contentResolver.openInputStream(Uri.parse(uri))?.use(BitmapFactory::decodeStream)
    } catch (e: Exception) {
      throw AuthV2ProfileInputException("Profile photo could not be read", e)
    } ?: throw AuthV2ProfileInputException("Profile photo is no image")
    // Scales by the longer side. 1280x960 gives 0.5, so the result is 640x480. 500x300 gives 1.28,
    // so it is returned as is and never upscaled. 6400x5 gives a height of 0.5, which
    // coerceAtLeast lifts from 0 to 1.
    val scale = AVATAR_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height)
    return if (scale >= 1f) bitmap else Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
  }

  private fun renderPreset(stableId: String): Bitmap {
    // An unknown stableId or a missing drawable resource both end in the same input error.
    val drawable = ProfileAvatarCatalog.drawableResource(stableId)?.let { ContextCompat.getDrawable(application, it) }
      ?: throw AuthV2ProfileInputException("Unknown preset avatar")
    // A square 640x640 canvas; the drawable is stretched to fill its bounds.
    return Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888).also {
      drawable.setBounds(0, 0, AVATAR_SIZE, AVATAR_SIZE)
      drawable.draw(Canvas(it))
    }
  }

  private companion object {
    const val STAGING_DIRECTORY = "auth_v2_profile"
    const val AVATAR_FILE_NAME = "avatar.jpg"
    const val JPEG = "image/jpeg"
    const val JPEG_QUALITY = 85
    const val AVATAR_SIZE = 640
  }
}
