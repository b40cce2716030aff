/*
 * Shows a popup of story actions and reports the chosen row through callback. The init block
 * inflates the layout once, keeps the rows that show() changes, and wires each row to dismiss the
 * popup and then call its callback method. show() applies a State to row visibility and to the
 * notify icon and label before placing the popup. If callback is null, a click only closes the
 * menu.
 */
package org.elvefen.stories_v2.view.components

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.util.ViewUtil

/**
 * Popup menu for a story (Share, Copy link, Save, Hide view, notify toggle).
 * Row visibility follows the [State] passed to [show]: the Save and Hide view
 * rows can be hidden or show a lock glyph, and the notify row's icon and label
 * follow the current notify state.
 */
class StoryContextMenu(context: Context) : PopupWindow(context) {

   interface Callback {
      fun onShare()
      fun onCopyLink()
      fun onSave()
      fun onHideView()
      fun onToggleNotify()
   }

   /** Visibility/state inputs for the next show. */
   data class State(
      val showSave: Boolean,
      val saveLocked: Boolean,
      val showHideView: Boolean,
      val hideViewLocked: Boolean,
      val showNotify: Boolean,
      val notifyEnabled: Boolean
   )

   var callback: Callback? = null

   private val saveRow: View
   private val saveLock: View
   private val hideViewRow: View
   private val hideViewLock: View
   private val notifyRow: View
   private val notifyIcon: ImageView
   private val notifyLabel: TextView

   init {
      contentView = LayoutInflater.from(context).inflate(R.layout.story_context_menu, null, false)
      width = ViewUtil.dpToPx(context, MENU_WIDTH_DP)
      height = ViewGroup.LayoutParams.WRAP_CONTENT
      // Together with isOutsideTouchable, this lets the popup take focus and be dismissed by a
      // back press or a touch outside it.
      isFocusable = true
      isOutsideTouchable = true
      // If the drawable cannot be loaded, the popup falls back to a fully transparent background.
      setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_story_context_menu) ?: ColorDrawable(0x00000000))
      animationStyle = R.style.StoryContextMenuAnimation
      elevation = ViewUtil.dpToPx(context, ELEVATION_DP).toFloat()

      saveRow = contentView.findViewById(R.id.menu_save)
      saveLock = contentView.findViewById(R.id.menu_save_lock)
      hideViewRow = contentView.findViewById(R.id.menu_hide_view)
      hideViewLock = contentView.findViewById(R.id.menu_hide_view_lock)
      notifyRow = contentView.findViewById(R.id.menu_notify)
      notifyIcon = contentView.findViewById(R.id.menu_notify_icon)
      notifyLabel = contentView.findViewById(R.id.menu_notify_label)

      wire(R.id.menu_share) { it.onShare() }
      wire(R.id.menu_copy_link) { it.onCopyLink() }
      wire(R.id.menu_save) { it.onSave() }
      wire(R.id.menu_hide_view) { it.onHideView() }
      wire(R.id.menu_notify) { it.onToggleNotify() }
   }

   fun show(anchorRoot: View, topOffsetPx: Int, endMarginPx: Int, state: State) {
      saveRow.visibility = if (state.showSave) View.VISIBLE else View.GONE
      // The lock glyph's visibility is set separately from its row's, so a lock can be on even
      // when the row is hidden.
      saveLock.visibility = if (state.saveLocked) View.VISIBLE else View.GONE

      hideViewRow.visibility = if (state.showHideView) View.VISIBLE else View.GONE
      hideViewLock.visibility = if (state.hideViewLocked) View.VISIBLE else View.GONE

      notifyRow.visibility = if (state.showNotify) View.VISIBLE else View.GONE
      // When the row is hidden, its icon and label keep whatever the previous show() left there.
      if (state.showNotify) {
         // When notify is on, the row shows the disabled bell and the mute label, which describe
         // the action a tap would take.
         notifyIcon.setImageResource(if (state.notifyEnabled) R.drawable.ic_bell_disabled_24 else R.drawable.ic_bell_24)
         notifyLabel.setText(if (state.notifyEnabled) R.string.story_menu_mute_notify else R.string.story_menu_unmute_notify)
      }

      // With END gravity, endMarginPx is measured inward from the window's end edge, and
      // topOffsetPx is measured down from its top.
      showAtLocation(anchorRoot, Gravity.TOP or Gravity.END, endMarginPx, topOffsetPx)
   }

   private fun wire(id: Int, action: (Callback) -> Unit) {
      contentView.findViewById<View>(id).setOnClickListener {
         // The popup closes before the action runs, so the callback always sees a dismissed menu.
         dismiss()
         callback?.let { action(it) }
      }
   }

   private companion object {
      private const val MENU_WIDTH_DP = 260
      private const val ELEVATION_DP = 10
   }
}
