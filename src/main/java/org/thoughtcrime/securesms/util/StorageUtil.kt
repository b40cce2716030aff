package org.thoughtcrime.securesms.util

import android.net.Uri
import android.provider.MediaStore

/** The shared media collections that saved files go to (stands in for the missing host class). */
object StorageUtil {

  @JvmStatic
  fun getVideoUri(): Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

  @JvmStatic
  fun getAudioUri(): Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

  @JvmStatic
  fun getImageUri(): Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

  @JvmStatic
  fun getDownloadUri(): Uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
}
