/*
 * Shows gift premium offers in a RecyclerView, using OfferDiff to diff each submitted list so only
 * changed rows rebind. Each holder fills in the title, discount badge, formatted price and icon
 * from its PaymentOffer. On February 14 and 15 it replaces the subtitle with a label picked by row
 * position. Row clicks pass the holder's last bound offer to the constructor's
 * GiftPremiumItemCallBack, and Glide requests are cleared when rows are recycled.
 */
package org.elvefen.billing.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import java.time.Month
import java.util.Locale
import org.elvefen.billing.GiftPremiumIconLoader
import org.elvefen.billing.formatGiftPrice
import org.elvefen.request.models.PaymentOffer
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.ItemGiftPremiumBinding
import org.thoughtcrime.securesms.mms.GlideApp

/**
 * Gift card list with DiffUtil. Clicks are forwarded to [GiftPremiumItemCallBack].
 */
class GiftPremiumAdapter(private val onItemCallBack: GiftPremiumItemCallBack) :
  ListAdapter<PaymentOffer, GiftPremiumAdapter.GiftPremiumItemViewHolder>(OfferDiff) {

  /**
   * A null list empties the adapter. toList gives ListAdapter a new instance on every call,
   * because resubmitting the same list instance is ignored without diffing.
   */
  fun update(subList: List<PaymentOffer>?) {
    submitList(subList.orEmpty().toList())
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftPremiumItemViewHolder {
    return GiftPremiumItemViewHolder(
      ItemGiftPremiumBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )
  }

  override fun onBindViewHolder(holder: GiftPremiumItemViewHolder, position: Int) {
    holder.bind(getItem(position), position)
  }

  override fun onViewRecycled(holder: GiftPremiumItemViewHolder) {
    // Cancels any pending icon load so it cannot land on the image after the holder is reused for
    // another offer.
    GlideApp.with(holder.binding.root).clear(holder.binding.image)
    super.onViewRecycled(holder)
  }

  inner class GiftPremiumItemViewHolder(val binding: ItemGiftPremiumBinding) :
    RecyclerView.ViewHolder(binding.root),
    View.OnClickListener {

    /**
     * Stays null until the first bind, so a click before then reports null to the callback.
     */
    private var paymentOffer: PaymentOffer? = null

    init {
      binding.root.setOnClickListener(this)
    }

    /** Binds [paymentOffer]'s fields; [onClick] reports the last bound offer. */
    fun bind(paymentOffer: PaymentOffer, position: Int) {
      this.paymentOffer = paymentOffer
      binding.limitPremium.text = paymentOffer.title
      // Reset on every bind because a recycled holder may still show a date label from an earlier
      // bind.
      binding.premiumTxt.setText(R.string.premium)

      if (paymentOffer.discount != null && paymentOffer.discount != 0) {
        binding.discount.visibility = View.VISIBLE
        binding.discount.text = "-%d%%".format(Locale.US, paymentOffer.discount)
      } else {
        // INVISIBLE rather than GONE keeps the badge's space, so rows with and without a discount
        // share one layout.
        binding.discount.visibility = View.INVISIBLE
      }

      binding.giftPrice.text = paymentOffer.totalPrice.formatGiftPrice()

      val currentMonth = LocalDate.now().month
      val currentDay = LocalDate.now().dayOfMonth
      // True only on February 14 and 15. Rows 0 to 3 each get their own label, and any later row
      // gets an empty subtitle.
      if (currentMonth == Month.FEBRUARY && currentDay > 13 && currentDay < 16) {
        binding.premiumTxt.text = when (position) {
          0 -> "Для него"
          1 -> "Для нее"
          2 -> "Особенный"
          3 -> "Роскошный"
          else -> ""
        }
      }

      GiftPremiumIconLoader.load(binding.image, paymentOffer.icon)
    }

    override fun onClick(v: View?) {
      onItemCallBack.onGiftItemClicked(paymentOffer)
    }
  }

  interface GiftPremiumItemCallBack {
    fun onGiftItemClicked(paymentOffer: PaymentOffer?)
  }

  object OfferDiff : DiffUtil.ItemCallback<PaymentOffer>() {
    override fun areItemsTheSame(oldItem: PaymentOffer, newItem: PaymentOffer): Boolean {
      // Offers without an id never match, so DiffUtil treats them as removed and reinserted rather
      // than changed.
      return oldItem.id != null && oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: PaymentOffer, newItem: PaymentOffer): Boolean {
      return oldItem == newItem
    }
  }
}
