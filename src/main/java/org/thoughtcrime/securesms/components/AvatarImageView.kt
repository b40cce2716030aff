package org.thoughtcrime.securesms.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.contacts.avatars.GeneratedContactPhoto
import org.thoughtcrime.securesms.conversation.colors.AvatarColor
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** A round avatar image (stands in for the missing host class). */
class AvatarImageView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

  /**
   * Shows the avatar at [url], with the avatar made from [name] in the user's avatar colour while
   * it loads, when it fails or when there is no url.
   */
  fun setImageAvatarWithPlaceHolder(context: Context, name: String?, userId: String, url: String?) {
    val color = runCatching { AvatarColor.valueOf(SignalStore.settings().getUserAvatarIfExist(userId)) }.getOrDefault(AvatarColor.UNKNOWN)
    val placeholder = GeneratedContactPhoto(name.orEmpty(), R.drawable.avatar_fallback_host, width.coerceAtLeast(1))
      .asSmallDrawable(context, color, false)
    if (url.isNullOrBlank()) {
      Glide.with(this).clear(this)
      setImageDrawable(placeholder)
    } else {
      Glide.with(this).load(url).placeholder(placeholder).error(placeholder).circleCrop().into(this)
    }
  }
}
