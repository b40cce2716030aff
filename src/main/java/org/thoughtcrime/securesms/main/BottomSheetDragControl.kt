package org.thoughtcrime.securesms.main

/** A bottom sheet whose dragging its content can turn off, e.g. while a list inside scrolls (stands in for the missing host class). */
interface BottomSheetDragControl {
  fun setSheetDraggable(enabled: Boolean)
}
