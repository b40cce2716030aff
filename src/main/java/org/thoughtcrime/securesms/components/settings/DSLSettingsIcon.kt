package org.thoughtcrime.securesms.components.settings

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * An icon of the settings DSL: a drawable resource (tinted with a colour resource when one is
 * given) or a drawable (stands in for the missing host class).
 */
class DSLSettingsIcon private constructor(
  @DrawableRes private val iconId: Int,
  @ColorRes private val tintId: Int,
  private val drawable: Drawable?
) {

  fun resolve(context: Context): Drawable? {
    drawable?.let { return it }
    val icon = AppCompatResources.getDrawable(context, iconId)?.mutate() ?: return null
    if (tintId != 0) DrawableCompat.setTint(icon, ContextCompat.getColor(context, tintId))
    return icon
  }

  companion object {
    @JvmStatic
    @JvmOverloads
    fun from(@DrawableRes iconId: Int, @ColorRes tintId: Int = 0): DSLSettingsIcon = DSLSettingsIcon(iconId, tintId, null)

    @JvmStatic
    fun from(drawable: Drawable): DSLSettingsIcon = DSLSettingsIcon(0, 0, drawable)
  }
}
