/*
 * Shows at most two subscription offers from a billing ProductDetails as selectable rows, and
 * keeps the current choice in the shared SubscriptionViewModel rather than in the adapter. setData
 * fills the rows and selects the first one. A tap stores the new offer in the view model, then
 * marks the old and new rows changed with the "on_select" payload, so only their selected state is
 * redrawn. A full bind fills the title, totals, monthly price and discount from each offer's first
 * pricing phase. Billing periods are parsed as ISO-8601 strings with java.time.Period.
 */
package org.elvefen.subscription.view

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat.getString
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails

import java.time.Period

import org.elvefen.subscription.viewmodel.SubscriptionViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutOfferItemBinding

class SubscriptionAdapter(private val subscriptionViewModel: SubscriptionViewModel):
        RecyclerView.Adapter<SubscriptionAdapter.OfferViewHolder>(){

    /**
     * Rows shown by the adapter; only setData replaces them.
     */
    private val items: ArrayList<SubscriptionOfferDetails> = arrayListOf()

    fun setData(subscription: ProductDetails){
        items.clear()
        // A null offer list leaves the rows empty. Otherwise the first two offers are kept in
        // reverse order, so [A, B, C] is shown as [B, A].
        subscription.subscriptionOfferDetails?.let { offerDetailsList ->
            items.addAll(offerDetailsList.take(2).reversed())
        }
        // selectItem sends no notification of its own, so the rebind requested here is what reads
        // the selection stored just below.
        notifyDataSetChanged()
        if (items.isNotEmpty()) {
            // Row 0 becomes the default, which is the second billing offer whenever two exist.
            selectItem(0)
        }
    }

    /**
     * Stores the offer and its index in the view model without redrawing; position must be inside
     * items.
     */
    private fun selectItem(position: Int){
        val subscriptionOfferDetails: SubscriptionOfferDetails = items[position]
        subscriptionViewModel.setSelectedOffer(subscriptionOfferDetails, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        val binding: LayoutOfferItemBinding = LayoutOfferItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false,
        )
        return OfferViewHolder(binding)
    }

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        val offerDetails: SubscriptionOfferDetails = items[position]
        holder.bind(offerDetails, position)
    }

    override fun onBindViewHolder(
        holder: OfferViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // Only the first payload is checked. Any other payload falls through to super, which runs
        // the full two-argument bind.
        if ((payloads.isNotEmpty() && payloads[0] == "on_select")){
            // This path compares row positions, while bind compares offer equality.
            holder.binding.root.isSelected = position == subscriptionViewModel.selectedOfferPosition
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class OfferViewHolder(val binding: LayoutOfferItemBinding): RecyclerView.ViewHolder(binding.root){

        /**
         * If the offer has no pricing phases, this returns before any view is set.
         */
        fun bind(offerDetails: SubscriptionOfferDetails, position: Int){
            val pricingPhase: ProductDetails.PricingPhase =
                offerDetails.pricingPhases.pricingPhaseList.firstOrNull() ?: return
            binding.root.isSelected = subscriptionViewModel.selectedOffer == offerDetails
            setPriceAndDiscount(pricingPhase, offerDetails)
            binding.title.text = getBillingCycleTitle(pricingPhase)
            // The listener keeps the position it was bound with, and handleItemClick reports that
            // position to the view model.
            binding.root.setOnClickListener {
                handleItemClick(offerDetails, position)
            }
        }

        private fun setPriceAndDiscount(
            pricingPhase: ProductDetails.PricingPhase,
            offerDetails: SubscriptionOfferDetails,
        ){
            binding.activeTotalSum.setTextOrGone(calculateTotalAmount(pricingPhase))
            binding.rawTotalSum.setTextOrGone(calculateRawTotalAmount(pricingPhase, offerDetails))
            // The strike-through is set only when a raw total is shown. It is cleared otherwise,
            // because a recycled view may still carry the flag.
            binding.rawTotalSum.applyStrikeThrough(binding.rawTotalSum.text.isNotEmpty())
            binding.price.text = formatMonthlyPrice(pricingPhase)
            binding.discount.setTextOrGone(calculateDiscount(pricingPhase, offerDetails))
        }

        /**
         * Hides the view for null or empty text but still assigns the text. When null, the
         * TextView ends up empty, which is what the strike-through check above relies on.
         */
        private fun View.setTextOrGone(text: String?) {
            visibility = if (!text.isNullOrEmpty()) View.VISIBLE else View.GONE
            if (this is TextView) this.text = text
        }

        /**
         * OR sets only the strike-through bit, and AND with its inverse clears only that bit, so
         * other paint flags are kept.
         */
        private fun TextView.applyStrikeThrough(apply: Boolean) {
            paintFlags = if (apply) {
                paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
        }

        /**
         * The old position must be read before setSelectedOffer overwrites it. Tapping the offer
         * that is already selected does nothing.
         */
        private fun handleItemClick(offerDetails: SubscriptionOfferDetails, position: Int){
            val oldPosition = subscriptionViewModel.selectedOfferPosition
            if (subscriptionViewModel.selectedOffer != offerDetails){
                subscriptionViewModel.setSelectedOffer(offerDetails, position)
                notifyItemChanged(oldPosition, "on_select")
                notifyItemChanged(position, "on_select")
            }
        }

        /**
         * Years are tested first, and Period.parse does not normalise. "P1Y" gives every_year,
         * "P1M" gives every_month, and "P12M" gives for_every_months with 12. "P1W" has zero
         * months and zero years, so it gives unknown_period.
         */
        private fun getBillingCycleTitle(pricingPhase: ProductDetails.PricingPhase): String {
            val billingPeriod: Period = Period.parse(pricingPhase.billingPeriod)
            return when {
                billingPeriod.years == 1 ->
                    getString(itemView.context, R.string.every_year)
                billingPeriod.months == 1 ->
                    getString(itemView.context, R.string.every_month)
                billingPeriod.months > 1 ->
                    String.format(getString(itemView.context, R.string.for_every_months), billingPeriod.months)
                else ->
                    getString(itemView.context, R.string.unknown_period)
            }
        }

        private fun calculateRawTotalAmount(
            currentPricingPhase: ProductDetails.PricingPhase,
            offerDetails: SubscriptionOfferDetails
        ): String? {
            // The baseline price is the first pricing phase found across all offers of the view
            // model's selectedProductDetails. It does not come from the row's own offer.
            return subscriptionViewModel.selectedProductDetails?.subscriptionOfferDetails?.let { offers ->
                //Create list combining all pricing phases
                val pricingPhaseList = mutableListOf<ProductDetails.PricingPhase>().apply {
                    for (details in offers){
                        this.addAll(details.pricingPhases.pricingPhaseList)
                    }
                }
                pricingPhaseList.firstOrNull()?.let {
                    val context: Context = itemView.context
                    val billingPeriod: Period = Period.parse(currentPricingPhase.billingPeriod)
                    // A baseline at 4,990,000 micros with "P1Y" gives 12 months and a totalPrice
                    // of 4.99 × 12 = 59.88. This is what the period would cost at the baseline
                    // rate.
                    val totalMonths: Int = (billingPeriod.years * 12) + billingPeriod.months
                    val totalPrice: Double = ((it.priceAmountMicros / 1000000.0) * totalMonths)
                    when {
                        // Single-month or week/day periods return null, so the raw total view is
                        // hidden.
                        billingPeriod.years == 1 ->
                            String.format(
                                getString(context, R.string.in_a_year),
                                currentPricingPhase.priceCurrencyCode,
                                totalPrice,
                            )
                        billingPeriod.months > 1 ->
                            String.format(
                                getString(context, R.string.for_months),
                                currentPricingPhase.priceCurrencyCode,
                                totalPrice,
                                billingPeriod.months,
                            )
                        else -> null
                    }
                }
            }
        }

        /**
         * Formats this phase's own price for its whole period. Monthly phases return null, so the
         * active total is hidden for them.
         */
        private fun calculateTotalAmount(pricingPhase: ProductDetails.PricingPhase): String? {
            val billingPeriod = Period.parse(pricingPhase.billingPeriod)
            val context: Context = itemView.context
            val totalPrice: Double = pricingPhase.priceAmountMicros / 1000000.0
            return when {
                billingPeriod.years == 1 ->
                    String.format(
                        getString(context, R.string.in_a_year),
                        pricingPhase.priceCurrencyCode,
                        totalPrice,
                    )
                billingPeriod.months == 1 -> null
                billingPeriod.months > 1 ->
                    String.format(
                        getString(context, R.string.for_months),
                        pricingPhase.priceCurrencyCode,
                        totalPrice,
                        billingPeriod.months,
                    )
                else -> null
            }
        }

        /**
         * A "P1Y" phase at 39.99 gives 39.99 / 12 ≈ 3.33 per month. Periods with zero months
         * return an empty string instead of dividing by zero.
         */
        private fun formatMonthlyPrice(pricingPhase: ProductDetails.PricingPhase): String {
            val priceAmountMicros: Double = pricingPhase.priceAmountMicros / 1000000.0
            val context: Context = itemView.context
            val billingPeriod = Period.parse(pricingPhase.billingPeriod)
            val totalMonths: Int = (billingPeriod.years * 12) + billingPeriod.months
            if (totalMonths == 0){
                return ""
            }
            return String.format(
                getString(context, R.string.month),
                pricingPhase.priceCurrencyCode,
                priceAmountMicros/totalMonths,
            )
        }

        /**
         * The baseline rate times this phase's months is compared with the phase's actual price. A
         * 4.99 baseline against a "P1Y" phase at 39.99 gives (59.88 − 39.99) / 59.88 × 100 ≈ 33.2.
         */
        private fun calculateDiscount(
            currentPricingPhase: ProductDetails.PricingPhase,
            offerDetails: SubscriptionOfferDetails
        ): String? {
            return subscriptionViewModel.selectedProductDetails?.subscriptionOfferDetails?.let { offers ->
                //Create list with all pricing phases
                val pricingPhaseList = mutableListOf<ProductDetails.PricingPhase>().apply {
                    for (details in offers){
                        this.addAll(details.pricingPhases.pricingPhaseList)
                    }
                }
                pricingPhaseList.firstOrNull()?.let {
                    val billingPeriod: Period = Period.parse(currentPricingPhase.billingPeriod)
                    val totalMonths: Int = (billingPeriod.years * 12) + billingPeriod.months
                    val monthlyPrice: Double = ((it.priceAmountMicros / 1000000.0) * totalMonths)
                    val activeMonthlyPrice: Double = (currentPricingPhase.priceAmountMicros / 1000000.0)
                    // A zero-month period makes monthlyPrice 0. The result is then −Infinity or
                    // NaN, neither passes the > 0 test, and null is returned.
                    val discountPercentage = ((monthlyPrice - activeMonthlyPrice) / monthlyPrice) * 100
                    if (discountPercentage > 0) {
                        // "%.0f" rounds to a whole number, so 33.2 is shown as "-33%". A phase
                        // priced at or above the baseline shows no discount.
                        String.format("-%.0f%%", discountPercentage)
                    } else {
                        null
                    }
                }
            }
        }

    }

}
