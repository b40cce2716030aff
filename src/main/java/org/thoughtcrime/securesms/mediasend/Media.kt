package org.thoughtcrime.securesms.mediasend

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A picked or captured photo or video: where it is, its MIME type and its size when known (stands in for the missing host class). */
@Parcelize
data class Media(
  val uri: Uri,
  val mimeType: String,
  val width: Int = 0,
  val height: Int = 0
) : Parcelable
