package org.thoughtcrime.securesms.util

import android.view.View

/** Shows the view, or hides it without keeping its space (stands in for the missing host extension). */
fun View.setVisible(visible: Boolean) {
  visibility = if (visible) View.VISIBLE else View.GONE
}
