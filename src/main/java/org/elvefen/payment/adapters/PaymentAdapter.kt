/*
 * Shows payment offers as selectable rows and keeps the selection in the shared PaymentViewModel,
 * not in the adapter. setData replaces the list and selects the first offer. A click stores the
 * new offer and its position in the view model, then redraws only the old and new rows with an
 * "on_select" payload. The payload overload updates just the selected state, while a full bind
 * also fills in the title, prices and discount.
 */
package org.elvefen.payment.adapters

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.request.models.PaymentOffer
import org.thoughtcrime.securesms.databinding.LayoutOfferItemBinding
import java.util.Locale

class PaymentAdapter(private val paymentViewModel: PaymentViewModel) : RecyclerView.Adapter<PaymentAdapter.ItemViewHolder>() {
    private val items: MutableList<PaymentOffer> = mutableListOf()

    inner class ItemViewHolder(val binding: LayoutOfferItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(offerDetails: PaymentOffer, position: Int) {
            // A full bind decides selection by offer equality, whereas the payload path compares
            // positions.
            binding.root.isSelected = paymentViewModel.selectedOffer == offerDetails
            binding.title.text = offerDetails.title
            binding.price.text = offerDetails.monthlyPrice?.priceText
            setPriceAndDiscount(offerDetails)

            binding.root.setOnClickListener {
                handleItemClick(offerDetails, position)
            }
        }

        private fun setPriceAndDiscount(snapshot: PaymentOffer) {
            binding.activeTotalSum.setTextOrGone(snapshot.priceWithDiscount?.priceText)
            binding.rawTotalSum.setTextOrGone(snapshot.originalPrice?.priceText)
            // Strikes out the original price only when it is shown; setTextOrGone leaves the text
            // empty when that price is missing.
            binding.rawTotalSum.applyStrikeThrough(binding.rawTotalSum.text.isNotEmpty())
            binding.price.text = snapshot.monthlyPrice?.priceText
            binding.discount.setTextOrGone(
                snapshot.discount?.takeIf { it > 0 }?.let {
                    String.format(Locale.getDefault(), "-%.0f%%", it.toDouble())
                }
            )
        }
    }

    fun setData(subscription: List<PaymentOffer>) {
        items.clear()
        items.addAll(subscription)
        notifyDataSetChanged()

        // An empty list leaves the view model's selection untouched. Otherwise offer 0 becomes
        // selected within this call, so rows bound after this change show it as selected.
        if (items.isNotEmpty()) {
            selectItem(0)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val binding = LayoutOfferItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ItemViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only a first payload equal to "on_select" takes the light path; any other payload falls
        // back to a full bind.
        if (payloads.isNotEmpty() && payloads[0] == "on_select") {
            holder.binding.root.isSelected = position == paymentViewModel.selectedOfferPosition
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    private fun handleItemClick(offerDetails: PaymentOffer, position: Int) {
        val oldPosition = paymentViewModel.selectedOfferPosition
        // Clicking the offer that is already selected does nothing. Otherwise the previous
        // position is read before the view model changes, so that both rows can be refreshed.
        if (paymentViewModel.selectedOffer != offerDetails) {
            paymentViewModel.setSelectedOffer(offerDetails, position)
            notifyItemChanged(oldPosition, "on_select")
            notifyItemChanged(position, "on_select")
        }
    }

    private fun selectItem(position: Int) {
        val selectedOffer = items[position]
        paymentViewModel.setSelectedOffer(selectedOffer, position)
    }

    private fun View.setTextOrGone(text: String?) {
        // Null or empty text collapses the view so that it takes no space. The text is assigned
        // only when the view is a TextView.
        visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (this is TextView) {
            this.text = text
        }
    }

    private fun TextView.applyStrikeThrough(apply: Boolean) {
        paintFlags = if (apply) {
            paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
    }
}
