package org.thoughtcrime.securesms.avatar

import androidx.annotation.DrawableRes
import org.thoughtcrime.securesms.R

/**
 * The preset profile pictures a new account can pick instead of a photo. A preset is known by its
 * stable key, which is what a profile stores.
 */
object ProfileAvatarCatalog {

  data class Preset(val key: String, @DrawableRes val drawable: Int)

  /** The presets in display order. */
  val selectablePresets: List<Preset> = listOf(
    Preset("preset_sky", R.drawable.avatar_preset_sky),
    Preset("preset_sun", R.drawable.avatar_preset_sun),
    Preset("preset_leaf", R.drawable.avatar_preset_leaf),
    Preset("preset_rose", R.drawable.avatar_preset_rose),
    Preset("preset_plum", R.drawable.avatar_preset_plum),
    Preset("preset_stone", R.drawable.avatar_preset_stone),
  )

  fun presetIds(): List<String> = selectablePresets.map { it.key }

  /** The picture of a preset, or null for a key that is not (or no longer) in the catalog. */
  @DrawableRes
  fun drawableResource(stableId: String): Int? = selectablePresets.firstOrNull { it.key == stableId }?.drawable
}
