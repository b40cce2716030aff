package org.thoughtcrime.securesms.util

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** Shows bottom sheets (stands in for the missing host class). */
object BottomSheetUtil {

  /**
   * Adds [dialog] under [tag] unless a sheet with that tag is already shown, so a double tap opens
   * one sheet. It commits through a transaction, so sheets may call it from their own show().
   */
  @JvmStatic
  fun show(manager: FragmentManager, tag: String?, dialog: DialogFragment) {
    if (tag != null && manager.findFragmentByTag(tag) != null) return
    manager.beginTransaction().add(dialog, tag).commitAllowingStateLoss()
  }
}
