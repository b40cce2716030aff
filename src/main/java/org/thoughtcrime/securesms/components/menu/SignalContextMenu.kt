/*
 * The constructor builds the whole popup up front: a rounded white column with one row per
 * ActionItem, measured without constraints to get its height. That height is compared with the
 * room between the anchor and the container's edge to pick a side once. show then places the popup
 * with showAsDropDown, lifted over the anchor when it opens above. The anchor and container must
 * already be laid out when the menu is built, since their window positions and heights are read
 * there. Builder collects the offsets and options and shows the menu at once.
 */
package org.thoughtcrime.securesms.components.menu

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import android.content.res.ColorStateList

/**
 * A small popup menu anchored to a view, kept inside a container (e.g. the list the anchor is in).
 * It opens on the preferred side of the anchor when it fits there, else on the other side; a tap on
 * an item runs it and closes the menu.
 */
class SignalContextMenu private constructor(
  private val anchor: View,
  private val container: ViewGroup,
  private val items: List<ActionItem>,
  private val offsetX: Int,
  private val offsetY: Int,
  private val verticalPosition: VerticalPosition,
  private val reverseItemsAbove: Boolean,
  private val onDismiss: Runnable?
) {

  enum class VerticalPosition { ABOVE, BELOW }

  private val popup: PopupWindow
  /**
   * Fixed at construction, so a later change in layout doesn't move the menu to the other side.
   */
  private val showAbove: Boolean

  init {
    val context = anchor.context
    val density = context.resources.displayMetrics.density
    val list = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(0, (6 * density).toInt(), 0, (6 * density).toInt())
      background = GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadius = 12 * density
      }
      elevation = 8 * density
    }
    popup = PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    popup.elevation = 8 * density
    // Runs for every dismissal of the popup, whether from a tap on an item or from dismiss().
    popup.setOnDismissListener { onDismiss?.run() }

    fun row(item: ActionItem): View {
      // A tintRes of 0 paints both the icon and the title black.
      val color = if (item.tintRes != 0) ContextCompat.getColor(context, item.tintRes) else Color.BLACK
      return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumWidth = (200 * density).toInt()
        setPadding((16 * density).toInt(), (10 * density).toInt(), (16 * density).toInt(), (10 * density).toInt())
        addView(ImageView(context).apply {
          setImageResource(item.iconRes)
          ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
        }, LinearLayout.LayoutParams((20 * density).toInt(), (20 * density).toInt()))
        addView(TextView(context).apply {
          text = item.title
          setTextColor(color)
          textSize = 15f
          setPadding((12 * density).toInt(), 0, 0, 0)
        })
        setOnClickListener {
          // The popup is dismissed before the action runs, so onDismiss fires before the item's
          // action.
          popup.dismiss()
          item.action.run()
        }
      }
    }

    // Rows are added in the order they will read on screen, so the side is decided first.
    val rows = items.map(::row)
    rows.forEach { list.addView(it) }
    list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    // The preferred side wins when the menu fits there; otherwise the other side is used even if
    // the menu doesn't fit there either. So a menu that prefers BELOW and fits neither side opens
    // above.
    showAbove = if (verticalPosition == VerticalPosition.ABOVE) fitsAbove(list.measuredHeight) else !fitsBelow(list.measuredHeight)
    // When the menu opens above, the first item ends up at the bottom, next to the anchor.
    if (showAbove && reverseItemsAbove) {
      list.removeAllViews()
      rows.reversed().forEach { list.addView(it) }
    }
  }

  private fun fitsBelow(menuHeight: Int): Boolean {
    val anchorLoc = IntArray(2).also { anchor.getLocationInWindow(it) }
    val containerLoc = IntArray(2).also { container.getLocationInWindow(it) }
    // Example: a container at y 100 with height 800 ends at 900, and an anchor at y 600 with
    // height 50 ends at 650, which leaves 250 px. A 200 px menu with offsetY 20 needs 220 px, so
    // it fits.
    val spaceBelow = (containerLoc[1] + container.height) - (anchorLoc[1] + anchor.height)
    return spaceBelow >= menuHeight + offsetY
  }

  private fun fitsAbove(menuHeight: Int): Boolean {
    val anchorLoc = IntArray(2).also { anchor.getLocationInWindow(it) }
    val containerLoc = IntArray(2).also { container.getLocationInWindow(it) }
    val spaceAbove = anchorLoc[1] - containerLoc[1]
    return spaceAbove >= menuHeight + offsetY
  }

  fun show() {
    if (showAbove) {
      // showAsDropDown places the popup at the anchor's bottom, so lifting it by the anchor
      // height, the menu height and offsetY puts its bottom above the anchor. An anchor of 50 and
      // a menu of 200 with an offset of 20 give -270.
      popup.showAsDropDown(anchor, offsetX, -(anchor.height + popup.contentView.measuredHeight + offsetY))
    } else {
      popup.showAsDropDown(anchor, offsetX, offsetY)
    }
  }

  fun dismiss() = popup.dismiss()

  class Builder(private val anchor: View, private val container: ViewGroup) {
    private var offsetX = 0
    private var offsetY = 0
    // By default the menu prefers to open below and reverses its items when it opens above.
    private var verticalPosition = VerticalPosition.BELOW
    private var reverseItemsAbove = true
    private var onDismiss: Runnable? = null

    fun offsetX(px: Int) = apply { offsetX = px }

    fun offsetY(px: Int) = apply { offsetY = px }

    fun preferredVerticalPosition(position: VerticalPosition) = apply { verticalPosition = position }

    /** Keeps the items in their given order when the menu opens above the anchor. */
    fun disableItemsReverseWhenShowingAbove() = apply { reverseItemsAbove = false }

    fun onDismiss(action: Runnable) = apply { onDismiss = action }

    fun show(items: List<ActionItem>): SignalContextMenu =
      SignalContextMenu(anchor, container, items, offsetX, offsetY, verticalPosition, reverseItemsAbove, onDismiss).also { it.show() }
  }
}
