package org.thoughtcrime.securesms.mediasend.v2

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts
import org.elvefen.postuploader.PostUploadActivity
import org.thoughtcrime.securesms.BaseActivity
import org.thoughtcrime.securesms.mediasend.Media

/**
 * Takes a photo with the camera and hands it to the post uploader. A cancelled capture removes the
 * empty entry it reserved in the media store and closes the screen.
 */
class MediaSelectionActivity : BaseActivity() {

  private var pendingUri: Uri? = null

  private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
    val uri = pendingUri ?: return@registerForActivityResult finish()
    if (saved) {
      startActivity(PostUploadActivity.newIntent(this, PostUploadActivity.Args(listOf(Media(uri, "image/jpeg")))))
    } else {
      contentResolver.delete(uri, null, null)
    }
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    pendingUri = savedInstanceState?.getParcelable(KEY_URI)
    if (savedInstanceState == null) {
      val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "post_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
      }
      val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return finish()
      pendingUri = uri
      takePicture.launch(uri)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putParcelable(KEY_URI, pendingUri)
  }

  companion object {
    private const val KEY_URI = "pending_uri"

    /** Opens the camera for a new post. */
    @JvmStatic
    fun cameraForPost(context: Context): Intent = Intent(context, MediaSelectionActivity::class.java)
  }
}
