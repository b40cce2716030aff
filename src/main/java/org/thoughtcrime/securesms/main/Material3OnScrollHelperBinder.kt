package org.thoughtcrime.securesms.main

import androidx.recyclerview.widget.RecyclerView

/**
 * A screen's host that reacts to the scrolling of the screen's list (stands in for the missing
 * host interface); the screen hands its list over once the list is laid out.
 */
interface Material3OnScrollHelperBinder {
  fun bindScrollHelper(recyclerView: RecyclerView)
}
