package org.thoughtcrime.securesms.contacts.avatars

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import org.thoughtcrime.securesms.conversation.colors.AvatarColor

/**
 * An avatar made from a name (stands in for the missing host class): the name's first letter on a
 * circle of the user's avatar colour, or the fallback icon when the name starts with no letter or
 * digit.
 */
class GeneratedContactPhoto(
  private val name: String,
  @DrawableRes private val fallbackResId: Int,
  private val targetSize: Int
) {

  fun asSmallDrawable(context: Context, color: AvatarColor, inverted: Boolean): Drawable {
    val initial = name.trim().firstOrNull()?.takeIf(Char::isLetterOrDigit)?.uppercaseChar()
      ?: return circleWithIcon(context, fallbackResId, color, inverted, 0.2f)
    return InitialsDrawable(initial.toString(), avatarBackground(color, inverted), avatarForeground(inverted), targetSize)
  }
}
