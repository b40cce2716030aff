/*
 * Reads everything from its arguments in onViewCreated, fills the views, and on Send builds a
 * StickerGift or Gift payment type for PaymentBottomSheet. The sheet is shown in
 * childFragmentManager and reports back under GIFT_COMPLETION_KEY, which must match the key the
 * listener is registered with. Nothing is kept between calls except the view binding.
 */
package org.elvefen.billing.view.activities

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.request.models.PaymentOffer
import org.elvefen.request.models.ProfileData
import org.elvefen.request.models.StickerGiftData
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentGiftPremiumDescriptionBinding

/**
 * The last step before paying for a gift: who receives it, what it is, a congratulation message
 * and whether the sender stays anonymous. A Premium offer comes from GiftPremiumFragment
 * ("gift_DATA", "user_data"); a sticker pack comes from the sticker store ("sticker_gift",
 * "profile_data"). The payment sheet does the rest; a completed payment closes the activity.
 */
class GiftPremiumDescriptionFragment : Fragment() {

    /**
     * Valid only between onCreateView and onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: FragmentGiftPremiumDescriptionBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGiftPremiumDescriptionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val offer = parcelable<PaymentOffer>(GIFT_DATA)
        val sticker = parcelable<StickerGiftData>(STICKER_GIFT)
        // The receiver may arrive under either key; "user_data" is checked first.
        val receiver = parcelable<ProfileData>(USER_DATA) ?: parcelable<ProfileData>(PROFILE_DATA)
        val source = arguments?.getString(GIFT_SOURCE)

        // The listener sits on the child manager because that is where the sheet is shown. Tying
        // it to viewLifecycleOwner removes it when the view is destroyed.
        childFragmentManager.setFragmentResultListener(GIFT_COMPLETION_KEY, viewLifecycleOwner) { _, _ ->
            activity?.finish()
        }

        binding.icBack.setOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }
        binding.receiver.text = receiver?.let { getString(R.string.gift_to_payments, it.profileName ?: it.username.orEmpty()) }
        binding.giftTitle.text = sticker?.title ?: offer?.title ?: getString(R.string.gift_premium)
        // A sticker uses its formattedPrice, or else for example totalPrice 99 and currency "USD"
        // gives "99 USD". Without a sticker, the offer's price text is used.
        binding.giftPrice.text = sticker?.let { it.formattedPrice ?: "${it.totalPrice} ${it.currency.orEmpty()}" }
            ?: offer?.totalPrice?.priceText

        // Without a receiver and a product there is nothing to pay for.
        binding.send.isEnabled = receiver != null && (offer?.id != null || sticker != null)
        binding.send.setOnClickListener {
            val to = receiver ?: return@setOnClickListener
            // A message that is only whitespace, such as "  ", becomes null rather than an empty
            // string.
            val message = binding.message.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            val anonymous = binding.anonymous.isChecked
            // When both a sticker and an offer are present, the sticker wins. The gift path shows
            // no sheet if the offer has no id.
            val type = if (sticker != null) {
                PaymentViewModel.PaymentType.StickerGift(to.id.toLong(), sticker.id, message, anonymous)
            } else {
                PaymentViewModel.PaymentType.Gift(to.id.toLong(), offer?.id ?: return@setOnClickListener, message, anonymous)
            }
            // Title and price are read back from the views, so the sheet shows exactly what the
            // screen shows. A lottie path is passed only for stickers of type "tgs".
            PaymentBottomSheet.create(
                badge = if (sticker == null) R.drawable.ic_gold_67 else null,
                title = binding.giftTitle.text.toString(),
                desc = sticker?.name ?: offer?.description,
                price = binding.giftPrice.text.toString(),
                imagePath = sticker?.img,
                lottie = sticker?.tgs?.takeIf { sticker.type == "tgs" },
                paymentType = type,
                purchaseSource = source,
                productId = offer?.id,
                completionRequestKey = GIFT_COMPLETION_KEY,
            ).show(childFragmentManager, "BOTTOM")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * API 33 and later use the typed getter; older versions fall back to the deprecated untyped
     * one.
     */
    private inline fun <reified T : Parcelable> parcelable(key: String): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arguments?.getParcelable(key, T::class.java)
        else @Suppress("DEPRECATION") arguments?.getParcelable(key)

    private companion object {
        const val GIFT_DATA = "gift_DATA"
        const val USER_DATA = "user_data"
        const val STICKER_GIFT = "sticker_gift"
        const val PROFILE_DATA = "profile_data"
        const val GIFT_SOURCE = "gift_source"
        const val GIFT_COMPLETION_KEY = "giftPaymentCompleted"
    }
}
