/*
 * Shows categories as rows, each with a title and a radio button that is visible and checked only
 * for the row whose id equals selectedCategoryId. setItems swaps the whole list and redraws every
 * row. setSelectedCategory stores the new id and notifies only the old and new rows with a
 * RADIO_BUTTON payload. The payload overload of onBindViewHolder then changes only the button's
 * state, while a bind with no payloads runs the full populateCategoryRows.
 */
package org.elvefen.business.adapter

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.radiobutton.MaterialRadioButton
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.request.models.Category
import org.thoughtcrime.securesms.R

class BusinessCategoriesAdapter(
    var viewModel: BusinessViewModel? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_CATEGORY = 1

    }

    var categories: ArrayList<Category> = arrayListOf()

    /**
     * -1 means nothing is selected, unless some category has id -1.
     */
    var selectedCategoryId: Int = -1

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.custom_checkbox_text)
        val radioButton: MaterialRadioButton = itemView.findViewById(R.id.materialRadioButton)
    }

    @SuppressLint
    fun setItems(newItems: List<Category>) {

        // Only the list's contents are replaced, not the list itself; with no diff computed, every
        // row must be redrawn.
        categories.clear()
        categories.addAll(newItems)
        notifyDataSetChanged() // Notify after updating the dataset
    }

    fun setSelectedCategory(categoryId: Int) {
        val oldSelectedId = selectedCategoryId // Save the previous selection ID
        selectedCategoryId = categoryId // Update to the new selection ID

        // Rows are found by id, not position. An id missing from the list gives -1 and no notify,
        // so an id stored before setItems appears at the next full bind.
        val oldPosition = categories.indexOfFirst { it.id == oldSelectedId } // Find old position
        val newPosition = categories.indexOfFirst { it.id == selectedCategoryId } // Find new position

        // Notify only the changed items
        if (oldPosition != -1) notifyItemChanged(oldPosition, Payload(PayloadType.RADIO_BUTTON))
        // If the old and new ids are the same, the same row gets two payloads, and both apply the
        // same state.
        if (newPosition != -1) notifyItemChanged(newPosition, Payload(PayloadType.RADIO_BUTTON))
    }

    // Implement getItemId
    override fun getItemId(position: Int): Long {
        return categories[position].id.toLong()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.layout_search_category_item, parent, false)
        return CategoryViewHolder(layout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CategoryViewHolder) {
            populateCategoryRows(holder, position)
        }
    }

    override fun getItemCount(): Int {
        return  categories.size

    }


    private fun populateCategoryRows(viewHolder: CategoryViewHolder,position: Int) {
        val category = categories[position]
        viewHolder.title.text = category.name
        // Checked state and visibility come from the same comparison, so unselected rows hide
        // their button.
        viewHolder.radioButton.isChecked = category.id == selectedCategoryId
        viewHolder.radioButton.visibility = if(category.id == selectedCategoryId) View.VISIBLE else View.GONE
        // The icon and tint are set only on a full bind, because the payload path leaves them
        // unchanged.
        viewHolder.radioButton.setButtonDrawable(ContextCompat.getDrawable(viewHolder.itemView.context, R.drawable.ic_fluent_checkmark_circle_48_filled_1))
        viewHolder.radioButton.buttonTintList = ColorStateList.valueOf(ContextCompat.getColor(viewHolder.itemView.context, R.color.signal_colorPrimary))

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // With no payloads, the base method calls the two-argument onBindViewHolder, which
            // rebinds the whole row.
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Handle partial updates with payloads
            if (holder is CategoryViewHolder) {
                for (payload in payloads) {
                    // Payloads of any other kind are ignored, and the row keeps its current views.
                    if (payload is Payload && payload.type == PayloadType.RADIO_BUTTON) {
                        // Only update the radio button's checked state and visibility
                        holder.radioButton.isChecked = categories[position].id == selectedCategoryId
                        holder.radioButton.visibility = if(categories[position].id == selectedCategoryId) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }
    override fun getItemViewType(position: Int): Int {
        // There is only one view type, so onCreateViewHolder ignores viewType.
        return VIEW_TYPE_CATEGORY
    }

}
