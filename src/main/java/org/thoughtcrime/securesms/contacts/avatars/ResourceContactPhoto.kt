package org.thoughtcrime.securesms.contacts.avatars

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import org.thoughtcrime.securesms.conversation.colors.AvatarColor

/**
 * An avatar made from an icon (stands in for the missing host class): the icon on a circle of the
 * avatar colour, the small icon for small avatars.
 */
class ResourceContactPhoto(
  @DrawableRes private val resourceId: Int,
  @DrawableRes private val smallResourceId: Int
) {

  fun asDrawable(context: Context, color: AvatarColor, inverted: Boolean): Drawable =
    circleWithIcon(context, resourceId, color, inverted, 0.2f)

  fun asSmallDrawable(context: Context, color: AvatarColor, inverted: Boolean): Drawable =
    circleWithIcon(context, smallResourceId, color, inverted, 0.15f)
}
