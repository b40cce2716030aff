package org.elvefen.billing

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import org.signal.core.util.logging.Log
import org.thoughtcrime.securesms.mms.GlideApp

/**
 * Loads gift premium card icons into an [ImageView] and logs the host and failure cause when loading fails.
 */
object GiftPremiumIconLoader {

  private const val TAG = "GiftPremiumIcon"

  /** Glide failure strings such as `Request failed with code: 403`. */
  private val HTTP_FAILURE = Regex("""^Request failed with code: ([0-9]{3})$""")

  /**
   * Loads gift card artwork into [view] using FitCenter (full picture visible, centered).
   */
  fun load(view: ImageView, iconUrl: String?) {
    // Blank or whitespace-only URLs become null, so Glide gets no model, and the failure log shows
    // an empty host.
    val source = iconUrl?.trim()?.takeIf { it.isNotEmpty() }
    GlideApp.with(view)
      .load(source)
      .fitCenter()
      .listener(
        object : RequestListener<Drawable> {
          // Logs only the host and a short cause per root cause, never the full URL. Returning
          // false lets Glide go on with its usual failure handling for the target.
          override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
          ): Boolean {
            val host = source?.let { Uri.parse(it).host }.orEmpty()
            // A message like "Request failed with code: 403" becomes "HTTP 403". Any other message
            // falls back to the exception's simple class name.
            val cause = e?.rootCauses.orEmpty().joinToString(",") { throwable ->
              HTTP_FAILURE.matchEntire(throwable.message.orEmpty())?.groupValues?.get(1)
                ?.let { code -> "HTTP $code" }
                ?: throwable.javaClass.simpleName
            }
            Log.w(TAG, "Gift icon unavailable; host=$host; cause=$cause")
            return false
          }

          override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
          ): Boolean {
            return false
          }
        }
      )
      .into(view)
  }
}
