package org.elvefen.targeting.view.holders

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.elvefen.request.models.Audience
import org.elvefen.targeting.adapter.SelectAudienceAdapter
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutSelectAudienceItemBinding

/**
 * ViewHolder for displaying an individual audience item in a RecyclerView.
 * Manages the UI elements and their interactions.
 *
 * @param binding The view binding for the item's layout.
 * @param adapter A reference to the parent adapter.
 * @param listener A callback interface for handling user interactions.
 */
class SelectAudienceAdapterViewHolder(
    private val binding: LayoutSelectAudienceItemBinding,
    val adapter: SelectAudienceAdapter,
    val listener: AudienceInterface? = null
) : RecyclerView.ViewHolder(binding.root) {

    private val context: Context = itemView.context

    /**
     * Binds an audience data item to the view.
     *
     * @param data The audience object to display.
     * @param position The position of the item in the adapter.
     */
    fun bind(data: Audience, position: Int) {
        // Set title and selection state.
        binding.title.text = data.title
        // Only the row matching adapter.selectedPosition shows a checked radio. A rebound recycled
        // row therefore drops any stale check.
        binding.radioWidget.isChecked = position == adapter.selectedPosition

        // Format the names, handling null and empty lists.
        val countries = data.countryNames?.joinToString()?.ifEmpty { null }
        val regions = data.regionNames?.joinToString()?.ifEmpty { null }
        binding.summary.text = listOfNotNull(countries, regions).joinToString()

        // Set up click listeners for item selection and more options.
        binding.root.setOnClickListener {
            updateSelection(position)
            listener?.navigate(data)
        }

        binding.more.setOnClickListener {
            showMenu(binding.root, listener, data)
        }
    }

    /**
     * Displays a popup menu with a "Delete" option.
     *
     * @param itemView The anchor view for the popup.
     * @param listener The listener for menu item clicks.
     * @param data The data of the item to which the menu applies.
     */
    private fun showMenu(itemView: View, listener: AudienceInterface?, data: Audience) {
        val view = LayoutInflater.from(itemView.context).inflate(R.layout.layout_audience_context_menu, null)

        val popUp = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        // 16dp in pixels. At density 2.0 this is 32 px.
        val edgeMargin = (16 * context.resources.displayMetrics.density).toInt()

        // measure the popup view
        view.measure(0, 0)
        val popWidth = view.measuredWidth

        // Positioning waits for a posted frame so the item's height and screen location are read
        // from a laid-out view.
        itemView.post { // now width is valid
            val loc = IntArray(2)
            itemView.getLocationOnScreen(loc)
            val screenWidth = context.resources.displayMetrics.widthPixels
            // The popup is right-aligned, edgeMargin from the screen edge. A 1080 px screen, 300
            // px popup and 32 px margin give x = 748. safeX clamps to 0 when the popup is wider
            // than the space.
            val x = screenWidth - popWidth - edgeMargin
            val safeX = if (x < 0) 0 else x
            // The popup's top is placed 32dp above the item's bottom edge.
            val y = loc[1] + itemView.height - (32 * context.resources.displayMetrics.density).toInt()
            popUp.showAtLocation(itemView, Gravity.NO_GRAVITY, safeX, y)
        }

        popUp.setOnDismissListener {
            popUp.dismiss()
        }

        val delete = view.findViewById<TextView>(R.id.delete)

        delete.setOnClickListener {
            // adapterPosition is read when the dialog button is pressed, not when the item was
            // bound. This means it reflects removals made since then.
            val deleteOption = MaterialAlertDialogBuilder(delete.context)
                .setTitle(delete.context.getString(R.string.warning))
                .setMessage(delete.context.getString(R.string.delete_warning))
                .setPositiveButton(delete.context.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                .setNegativeButton(delete.context.getString(R.string.delete)) { _, _ ->
                    listener?.delete(data, this.adapterPosition)
                }
                .show()
            // AlertDialog buttons only exist after show(), so the colours are applied after the
            // dialog is shown.
            deleteOption.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(delete.context, R.color.signal_colorPrimary))
            deleteOption.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(delete.context, R.color.signal_alert_primary))
            popUp.dismiss()
        }

        itemView.isSelected = true
    }

    /**
     * Updates the selection state in the adapter and UI.
     *
     * @param position The position of the newly selected item.
     */
    private fun updateSelection(position: Int) {
        // Clicking the already selected item does nothing. Otherwise the old row is redrawn to
        // uncheck its radio, but only if one was selected (>= 0), and the new row is redrawn to
        // check it.
        if (adapter.selectedPosition != position) {
            val oldSelectedPosition = adapter.selectedPosition
            adapter.selectedPosition = position
            if (oldSelectedPosition >= 0) {
                adapter.notifyItemChanged(oldSelectedPosition)
            }
            adapter.notifyItemChanged(adapter.selectedPosition)
        }
    }
}
