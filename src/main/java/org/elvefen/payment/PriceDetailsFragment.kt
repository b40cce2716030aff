/*
 * Shows a plan's icon, title, description and price before payment, and drives the next step for
 * both the legacy OTP flow and the v2 checkout flow. onViewCreated fills the views from the
 * fragment arguments. It then starts two coroutines tied to the view lifecycle: one collects
 * paymentViewModel.uiState and ignores it in v2 mode, the other collects
 * checkoutViewModel.uiState. Both toggle the spinner and the next button, and both can navigate to
 * verification. The next button reads the checkout state at click time to begin, launch Google
 * Play or retry, or in legacy mode sends a subscribe OTP request.
 */
package org.elvefen.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.ui.PaymentCheckoutUiState
import org.elvefen.payment.viewmodels.PaymentState
import org.elvefen.payment.views.BasePaymentFragment
import org.elvefen.request.models.PaymentCreateOtp
import org.elvefen.requestv2.IncorrectOtpCodeException
import org.elvefen.showError
import org.telegram.ui.Components.RLottieImageView
import org.telegram.ui.Components.TGSLoader
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentPriceDetailsBinding
import org.thoughtcrime.securesms.mms.GlideApp
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.util.navigation.SafeNavigation

// region main
class PriceDetailsFragment : BasePaymentFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter uses !! and so throws
     * if read outside that window, including from a late coroutine or click.
     */
    private var _binding: FragmentPriceDetailsBinding? = null
    internal val binding: FragmentPriceDetailsBinding get() = _binding!!

    /**
     * Computed again on each read from today's date in the device locale, as an unpadded day, the
     * full month name and a four-digit year.
     */
    private val formattedDate: String
        get() = LocalDate.now().format(
            DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault())
        )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPriceDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Zero means no drawable resource; it picks both the Glide error fallback and whether the
        // second branch runs.
        val icon = arguments?.getInt("badge") ?: 0
        val imageUrl = arguments?.getString("badge_url")
        val productImageUrl = arguments?.getString("product_image_path")
        val planTitle = arguments?.getString("plan_title")
        val planDesc = arguments?.getString("plan_desc")
        val planPrice = arguments?.getString("plan_price")
        val lottiePath = arguments?.getString("lottie")

        // Icon source priority is the remote badge URL, then the local drawable, then the TGS
        // animation path, then the product image URL with a placeholder on failure; the drawable
        // branch leaves icon and lottie visibility as the layout set them.
        if (!imageUrl.isNullOrEmpty()) {
            binding.icon.visibility = View.VISIBLE
            binding.lottie.visibility = View.GONE
            GlideApp.with(view)
                .load(imageUrl)
                .error(if (icon == 0) R.drawable.ic_fluent_emoji_hint_48_regular else icon)
                .into(binding.icon)
        } else if (icon != 0) {
            binding.icon.setImageDrawable(
                AppCompatResources.getDrawable(requireContext(), icon)
            )
        } else if (!lottiePath.isNullOrEmpty()) {
            binding.icon.visibility = View.GONE
            binding.lottie.visibility = View.VISIBLE
            // The same string is passed as both the load path and the name.
            loadTgsAnimation(binding.lottie, lottiePath, lottiePath)
        } else {
            binding.icon.visibility = View.VISIBLE
            binding.lottie.visibility = View.GONE
            GlideApp.with(view)
                .load(productImageUrl)
                .error(R.drawable.ic_fluent_emoji_hint_48_regular)
                .into(binding.icon)
        }

        binding.planTitle.text = planTitle
        binding.planDescription.text = planDesc
        binding.planPrice.text = planPrice

        binding.activateTime.text = getString(R.string.activating, formattedDate)

        // Payment method rows show in legacy mode or when the provider is TMCELL; in v2 mode with
        // no checkoutViewModel the comparison is false, so they are hidden.
        val showTmCellPayRows = !usesPaymentsV2 || checkoutViewModel?.provider == PaymentProvider.TMCELL
        binding.paymentType.visibility = if (showTmCellPayRows) View.VISIBLE else View.GONE
        binding.phoneNumber.visibility = if (showTmCellPayRows) View.VISIBLE else View.GONE
        binding.divider2.visibility = if (showTmCellPayRows) View.VISIBLE else View.GONE
        binding.divider3.visibility = if (showTmCellPayRows) View.VISIBLE else View.GONE
        if (showTmCellPayRows) binding.paymentType.setText(R.string.payment_type_tmcell)

        // With no e164 number the empty string skips the assignment and the phone row keeps its
        // layout text.
        val phoneNumber = Recipient.self().e164.orElse("")
        if (showTmCellPayRows) {
            if (phoneNumber.isNotEmpty()) {
                binding.phoneNumber.text = getString(R.string.number, phoneNumber)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The collector keeps running in v2 mode and discards each emission instead of
            // stopping.
            paymentViewModel.uiState.collect { state ->
                if (usesPaymentsV2) return@collect

                when (state) {
                    is PaymentState.Loading -> showLoading()
                    is PaymentState.Success -> hideLoading()
                    is PaymentState.SentOtp -> {
                        // SentOtp hides both the spinner and the button so neither shows while the
                        // navigation happens.
                        binding.progressIndicator.hide()
                        binding.nextButton.visibility = View.INVISIBLE

                        SafeNavigation.safeNavigate(
                            findNavController(),
                            R.id.action_priceDetails_to_payment_verification
                        )
                    }
                    is PaymentState.Wait -> hideLoading()
                    is PaymentState.Error -> {
                        // An incorrect OTP error is ignored on this screen, so the loading state
                        // stays as it was.
                        if (state.exception is IncorrectOtpCodeException) return@collect
                        hideLoading()
                        binding.root.showError(state.exception, true)
                    }
                    is PaymentState.Empty -> hideLoading()
                    is PaymentState.Idle -> hideLoading()
                    else -> hideLoading()
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Without a checkout view model this coroutine ends without collecting anything.
            val viewModel = checkoutViewModel ?: return@launch
            viewModel.uiState.collect { checkoutState ->
                if (checkoutViewModel?.provider == PaymentProvider.GOOGLE_PLAY) {
                    binding.paymentType.visibility = View.GONE
                    binding.phoneNumber.visibility = View.GONE
                    binding.divider2.visibility = View.GONE
                    binding.divider3.visibility = View.GONE
                    binding.planPrice.text = ""
                    navigateToStatus()
                    return@collect
                }
                when (checkoutState) {
                    PaymentCheckoutUiState.Legacy -> Unit
                    PaymentCheckoutUiState.InvalidConfiguration -> navigateToStatus()
                    is PaymentCheckoutUiState.Ready -> {
                        hideLoading()
                        // A null amount keeps the price from the arguments; for example,
                        // decimalValue 10.00 with currency USD shows "10.00 USD".
                        checkoutState.amount?.let {
                            binding.planPrice.text = "${it.decimalValue} ${it.currency}"
                        }
                        binding.nextButton.text = getString(R.string.continue_button)
                    }
                    PaymentCheckoutUiState.Processing -> showLoading()
                    is PaymentCheckoutUiState.StoreReady -> {
                        hideLoading()
                        checkoutState.localizedPrice?.let { binding.planPrice.text = it }
                        binding.nextButton.text = getString(R.string.continue_button)
                    }
                    is PaymentCheckoutUiState.OtpRequired -> {
                        checkoutState.amount?.let {
                            binding.planPrice.text = "${it.decimalValue} ${it.currency}"
                        }
                        navigateToStatus()
                    }
                    is PaymentCheckoutUiState.Pending,
                    PaymentCheckoutUiState.Fulfilled,
                    PaymentCheckoutUiState.AlreadyOwned,
                    is PaymentCheckoutUiState.SessionExpired,
                    is PaymentCheckoutUiState.GooglePlayOptions,
                    is PaymentCheckoutUiState.Closed -> navigateToStatus()
                    is PaymentCheckoutUiState.Recoverable -> {
                        // When retry is allowed the screen stays put and the button becomes "try
                        // again", so the next click reaches the retry branch below.
                        if (!checkoutState.canRetry) navigateToStatus() else {
                            hideLoading()
                            binding.nextButton.text = getString(R.string.DeviceListActivity_try_again)
                        }
                    }
                }
            }
        }

        binding.nextButton.setOnClickListener {
            if (usesPaymentsV2) {
                // Acts on the state current at click time, not on the last state that was
                // rendered.
                when (val state = checkoutViewModel?.uiState?.value) {
                    is PaymentCheckoutUiState.Ready -> checkoutViewModel?.begin()
                    is PaymentCheckoutUiState.StoreReady -> {
                        // canLaunch yields false whenever paymentBottomSheet is null, since null
                        // is not equal to true.
                        checkoutViewModel?.launchGooglePlay(
                            requireActivity(),
                            canLaunch = { paymentBottomSheet?.canLaunchGooglePlay() == true }
                        )
                    }
                    is PaymentCheckoutUiState.Recoverable ->
                        if (state.canRetry) checkoutViewModel?.retry()
                    else -> Unit
                }
            } else {
                // With no selected offer the package id is null and the request is still sent.
                val data = paymentViewModel.selectedOffer
                val packageId = data?.id

                paymentViewModel.sendOtp(PaymentCreateOtp("subscribe", packageId))
            }
        }
    }

    internal fun hideLoading() {
        binding.progressIndicator.hide()
        binding.nextButton.visibility = View.VISIBLE
    }

    internal fun showLoading() {
        binding.nextButton.visibility = View.INVISIBLE
        binding.progressIndicator.show()
    }

    internal fun navigateToStatus() {
        val currentDestination = findNavController().currentDestination
        // Navigates only while priceDetails is the current destination, so the many emissions that
        // call this cause at most one navigation away from this screen.
        if (currentDestination?.id == R.id.priceDetails) {
            SafeNavigation.safeNavigate(
                findNavController(),
                R.id.action_priceDetails_to_payment_verification
            )
        }
    }

    private fun loadTgsAnimation(view: RLottieImageView, path: String?, name: String?) {
        // Stops any running animation when there is nothing to load.
        if (path.isNullOrEmpty() || name == null) {
            view.stopAnimation()
            return
        }
        TGSLoader.with(view.context)
            .load(path, name)
            .into(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped to release the view
        // hierarchy.
        _binding = null
    }
    // endregion
}
