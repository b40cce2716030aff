/*
 * Lists Play Billing product details as cards, with one selected position highlighted by a stroke
 * and the primary price color. update replaces the whole list and setSelection moves the
 * highlight. Both rebind every row through notifyDataSetChanged, since the old and new selected
 * rows must both be redrawn.
 */
package org.elvefen.billing.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutPremiumItemBinding

class PremiumAdapter : RecyclerView.Adapter<PremiumAdapter.PremiumItemViewHolder>() {

  private val items = mutableListOf<ProductDetails>()

  /**
   * Starts at 0, so the first product is highlighted before any setSelection call. An index with
   * no matching row leaves every row unhighlighted.
   */
  private var selectedPosition: Int = 0

  @SuppressLint("NotifyDataSetChanged")
  fun update(subList: List<ProductDetails>) {
    items.clear()
    items.addAll(subList)
    notifyDataSetChanged()
  }

  @SuppressLint("NotifyDataSetChanged")
  fun setSelection(index: Int) {
    selectedPosition = index
    notifyDataSetChanged()
  }

  override fun getItemCount(): Int = items.size

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): PremiumItemViewHolder {
    return PremiumItemViewHolder(
      LayoutPremiumItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )
  }

  override fun onBindViewHolder(holder: PremiumItemViewHolder, position: Int) {
    holder.bind(items[position], position)
  }

  inner class PremiumItemViewHolder(val binding: LayoutPremiumItemBinding) :
    RecyclerView.ViewHolder(binding.root) {

    fun bind(productDetails: ProductDetails, position: Int) {
      binding.name.text = productDetails.name
      binding.desc.text = productDetails.description
      // Shows the first pricing phase of the first subscription offer. Products without
      // subscription offer details get null and an empty price.
      binding.price.text =
        productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice

      if (position == selectedPosition) {
        binding.root.strokeWidth = 5
        binding.price.setTextColor(ContextCompat.getColor(binding.root.context, R.color.signal_colorPrimary))
      } else {
        binding.root.strokeWidth = 0
        binding.price.setTextColor(ContextCompat.getColor(binding.root.context, R.color.signal_colorOnSecondaryContainer))
      }
    }
  }

  override fun getItemId(position: Int): Long = position.toLong()

  /**
   * Each position is its own view type, so a holder is only reused for the same position.
   */
  override fun getItemViewType(position: Int): Int = position

}
