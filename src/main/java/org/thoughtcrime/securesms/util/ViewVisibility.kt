package org.thoughtcrime.securesms.util

import android.view.View

/** Whether the view is shown; false hides it without keeping its space (stands in for the missing host extension). */
var View.visible: Boolean
  get() = visibility == View.VISIBLE
  set(value) {
    visibility = if (value) View.VISIBLE else View.GONE
  }
