/*
 * Runs the one-time-code step of a payment and the result screens that follow it, for either of
 * two flows picked by the inherited usesPaymentsV2 flag. The legacy flow is driven by
 * PaymentViewModel's paymentInfo and uiState. The v2 flow is driven by checkoutViewModel's
 * uiState, which renderCheckoutState sends to one render method per state. Each result screen
 * first calls errorHideViews to hide everything, then shows only its own views and sets up
 * nextButton. The resend countdown, the typed code, the OTP session last shown, the
 * delayed-dismiss job and the Google Play dialog are shared fields, and onDestroyView cancels or
 * clears all of them. Successful outcomes report a result to the activity and to the payment
 * bottom sheet, then finish the checkout after a delay.
 */
package org.elvefen.payment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStateAtLeast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.elvefen.payment.v2.domain.PaymentFailureReason
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentResultKind
import org.elvefen.payment.v2.ui.PaymentCheckoutUiState
import org.elvefen.payment.viewmodels.PaymentState
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.payment.views.BasePaymentFragment
import org.elvefen.business.contacts.views.VerificationOtpView
import org.elvefen.request.models.PaymentOtpVerification
import org.elvefen.requestv2.IncorrectOtpCodeException
import org.elvefen.requestv2.InsufficientBalanceException
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentPaymentVerificationBinding
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.util.ViewUtil

/**
 * One layout serves both flows, so any render path that shows a view must first hide the views
 * another path may have left visible.
 */
class VerificationFragment : BasePaymentFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. The binding getter throws outside that
     * window, which is why the shake-animation callback reads _binding directly.
     */
    private var _binding: FragmentPaymentVerificationBinding? = null
    private val binding get() = _binding!!

    /**
     * Lets startCountDownTimer ignore a second start while a countdown runs. Every place that
     * cancels the timer also resets this flag, so a fresh start is not skipped.
     */
    private var isTimerRunning = false
    /**
     * Holds the resend wait in milliseconds. The legacy flow fills it from otpRetry times 1000;
     * configureV2Resend fills it with the time remaining.
     */
    private var seconds: Long? = null
    private var countDownTimer: CountDownTimer? = null
    private var otpCode: String? = null
    /**
     * The OTP session id last put on screen. When a different id arrives, the typed code is
     * cleared. A repeat render of the same session keeps the digits the user has typed.
     */
    private var renderedOtpSessionId: String? = null
    /**
     * The pending delayed completeCheckout. It is cancelled on most state changes, on close and on
     * view destruction.
     */
    private var checkoutDismissJob: Job? = null
    /**
     * Kept so a second tap does not open a second offer list, and so onDestroyView can dismiss it.
     */
    private var fallbackDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPaymentVerificationBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // In v2 the spinner shows until the first checkout state arrives. The legacy flow waits
        // for its own state instead.
        if (usesPaymentsV2) {
            showLoading()
        }

        // The number is empty when it is absent. In that case enterCode keeps its layout text.
        val phoneNumber = Recipient.self().e164.orElse("")
        if (phoneNumber.isNotEmpty()) {
            binding.enterCode.text = getString(R.string.enter_code, phoneNumber)
        }

        val info = paymentViewModel.paymentInfo
        // Legacy only. For example, an otpRetry of 60 becomes 60000 ms, and restarting the timer
        // also brings the code form and resend button back into view.
        info.observe(viewLifecycleOwner) { paymentTransactionResponse ->
            if (usesPaymentsV2) {
                return@observe
            }
            if ((paymentTransactionResponse != null) && (paymentTransactionResponse.otpRetry != null)) {
                seconds = paymentTransactionResponse.otpRetry!!.toInt() * 1000L
                restartCountDownTimer()
            }
        }

        // Fires once all digits are entered. In v2 the input is locked only when submitOtp reports
        // true. Legacy shows the spinner and sends the code with the current transaction id, which
        // may be null.
        binding.code.setOnCompleteListener(object : VerificationOtpView.OnCodeEnteredListener { override fun onCodeComplete(code: String) {
            otpCode = code
            if (usesPaymentsV2) {
                if (checkoutViewModel?.submitOtp(code) == true) {
                    stopOtpInput()
                }
            } else {
                showLoading()
                val paymentTransactionResponse = paymentViewModel.paymentInfo.value
                paymentViewModel.confirmPaymentOtp(
                    PaymentOtpVerification(
                        otpCode!!,
                        paymentTransactionResponse?.transactionId
                    )
                )
            }
        } })

        // Goes through dismissPaymentSheet so a pending automatic dismissal is cancelled first.
        binding.close.setOnClickListener { dismissPaymentSheet() }

        // Collects the legacy state. In v2 each state returns at once, so both collectors can run
        // side by side without drawing over each other.
        viewLifecycleOwner.lifecycleScope.launch {
            paymentViewModel.uiState.collect { state ->
                if (usesPaymentsV2) {
                    return@collect
                }
                if (state == PaymentState.Loading) {
                    showLoading()
                } else if (state == PaymentState.Success) {
                    errorHideViews()
                    binding.resultView.isVisible = true
                    binding.resultText.isVisible = true
                    binding.resultView.setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_fluent_checkmark_circle_48_regular__1__1
                        )
                    )
                    binding.resultText.text = getString(R.string.payment_success)
                    binding.close.isVisible = false

                    // Product-id prefixes are checked before payment types. A "business" id sets
                    // purchaseStatus on the activity result; a "premium" id also notifies the
                    // bottom sheet two fragment levels up. Only when neither prefix matches does
                    // the payment type pick the sheet result.
                    val selectedOffer1 = paymentViewModel.selectedOffer
                    if (selectedOffer1?.id?.startsWith("business") == true || paymentViewModel.productId?.startsWith(
                            "business"
                        ) == true
                    ) {
                        val resultIntent = Intent()
                        resultIntent.putExtra("purchaseStatus", true);
                        requireActivity().setResult(RESULT_OK, resultIntent);
                    } else if (selectedOffer1?.id?.startsWith("premium") == true || paymentViewModel.productId?.startsWith(
                            "premium"
                        ) == true
                    ) {
                        val resultIntent = Intent()
                        resultIntent.putExtra("premium", true);
                        requireActivity().setResult(RESULT_OK, resultIntent);
                        (parentFragment?.parentFragment as? PaymentBottomSheet)?.setResult(
                            PREMIUM_PURCHASED
                        )
                    } else if (paymentViewModel.paymentType is PaymentViewModel.PaymentType.OpenSingleGuest) {
                        (parentFragment?.parentFragment as? PaymentBottomSheet)?.setResult(
                            GUEST_PURCHASED
                        )
                    } else if (paymentViewModel.paymentType is PaymentViewModel.PaymentType.StickerBuy) {
                        (parentFragment?.parentFragment as? PaymentBottomSheet)?.setResult(
                            STICKER_PURCHASED
                        )
                    } else if (paymentViewModel.paymentType is PaymentViewModel.PaymentType.UnlockActivity) {
                        (parentFragment?.parentFragment as? PaymentBottomSheet)?.setResult(
                            ACTIVITY_PURCHASED
                        )
                    } else if (paymentViewModel.paymentType is PaymentViewModel.PaymentType.SuperLikeBuy) {
                        (parentFragment?.parentFragment as? PaymentBottomSheet)?.setResult(
                            SUPER_LIKE_PURCHASED
                        )
                    }
                    // The profile reload is skipped for the four one-off purchase types checked
                    // here. Every other type, including business and premium, reloads.
                    if ((paymentViewModel.paymentType !is PaymentViewModel.PaymentType.StickerBuy) && (paymentViewModel.paymentType !is PaymentViewModel.PaymentType.OpenSingleGuest) && (paymentViewModel.paymentType !is PaymentViewModel.PaymentType.UnlockActivity) && (paymentViewModel.paymentType !is PaymentViewModel.PaymentType.SuperLikeBuy)) {
                        myProfileViewModel.loadProfileV1(true)
                    }
                    // The success screen stays up for about two seconds before the checkout
                    // completes.
                    scheduleCheckoutDismiss()
                } else if (state == PaymentState.SentOtp) {
                    // Reveals the code form, then starts the countdown if paymentInfo has already
                    // supplied a wait.
                    showLegacyOtpForm()
                    showOtpKeyboardIfReady()
                    seconds?.let { startCountDownTimer(it) }
                } else if (state == PaymentState.ResentOtp) {
                    // Uses restart rather than start, because startCountDownTimer would ignore the
                    // call while the old countdown is still flagged as running.
                    restartCountDownTimer()
                } else if (state == PaymentState.Wait) {
                    errorHideViews()
                    binding.resultView.isVisible = true
                    binding.resultText.isVisible = true
                    binding.resultView.setImageDrawable(
                        AppCompatResources.getDrawable(
                            requireContext(),
                            R.drawable.ic_fluent_clock_48_regular_1
                        )
                    )
                    binding.resultText.text = getString(R.string.transaction_pending)
                    binding.close.isVisible = true
                } else if (state is PaymentState.Error) {
                    // Clears the spinner and button before choosing which error screen to show.
                    binding.progressIndicator.hide()
                    binding.nextButton.visibility = View.GONE
                    if (state.exception is InsufficientBalanceException) {
                        errorHideViews()
                        binding.resultView.isVisible = true
                        binding.resultText.isVisible = true
                        binding.resultView.setImageDrawable(
                            AppCompatResources.getDrawable(
                                requireContext(),
                                R.drawable.ic_fluent_dismiss_circle_48_regular_1
                            )
                        )
                        binding.resultText.text = getString(R.string.insufficient_balance)
                        binding.close.isVisible = true
                    } else if (state.exception is IncorrectOtpCodeException) {
                        // A wrong code shakes the failure view and clears the input, but keeps the
                        // form so the user can retry.
                        displayFailure()
                    } else {
                        // Any other error goes to the shared error display, and its callback
                        // closes the sheet.
                        binding.root.showError(state.exception, true) {
                            dismissPaymentSheet()
                        }
                    }
                } else if (state == PaymentState.Empty) {
                    // The empty state leaves the current views as they are
                } else if (state == PaymentState.Idle) {
                    // Idle restores the same form as SentOtp.
                    showLegacyOtpForm()
                    showOtpKeyboardIfReady()
                    seconds?.let { startCountDownTimer(it) }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // When checkoutViewModel is null, nothing is collected and the coroutine ends. Legacy
            // states are filtered out because the other collector handles them.
            checkoutViewModel?.uiState?.collect { state ->
                if (state !is PaymentCheckoutUiState.Legacy) {
                    renderCheckoutState(state)
                }
            }
        }
    }

    /**
     * Cleans up shared state first, then draws the screen for the new state.
     */
    private fun renderCheckoutState(state: PaymentCheckoutUiState) {
        // The countdown only makes sense on the code form. Leaving that state cancels it, so later
        // ticks cannot rewrite nextButton on another screen.
        if (state !is PaymentCheckoutUiState.OtpRequired) {
            countDownTimer?.cancel()
            isTimerRunning = false
        }
        // A scheduled dismissal survives only while the state stays Fulfilled or AlreadyOwned. For
        // example, a Recoverable state arriving within the two-second delay cancels it.
        if (
            state != PaymentCheckoutUiState.Fulfilled &&
            state != PaymentCheckoutUiState.AlreadyOwned
        ) {
            checkoutDismissJob?.cancel()
            checkoutDismissJob = null
        }
        when (state) {
            PaymentCheckoutUiState.Legacy -> Unit
            is PaymentCheckoutUiState.Ready -> {
                // Reuses the store-ready layout with no price. The listener set here replaces the
                // one renderStoreReady just set, so the first tap calls begin instead of launching
                // the store.
                if (state.provider == PaymentProvider.GOOGLE_PLAY) {
                    renderStoreReady(PaymentCheckoutUiState.StoreReady(localizedPrice = null))
                    binding.nextButton.setOnClickListener { checkoutViewModel?.begin() }
                } else {
                    // Other providers show the spinner until a later state arrives.
                    showLoading()
                }
            }
            is PaymentCheckoutUiState.StoreReady -> renderStoreReady(state)
            PaymentCheckoutUiState.InvalidConfiguration -> {
                // INVALID_RESPONSE has no case of its own in renderClosed, so it shows the
                // try-again text with no Google Play button.
                renderClosed(PaymentResultKind.INVALID_RESPONSE)
            }
            PaymentCheckoutUiState.Processing -> showLoading()
            is PaymentCheckoutUiState.OtpRequired -> {
                showOtpForm(state)
                configureV2Resend(state)
                // The shake is drawn on top of the form that showOtpForm has just rebuilt.
                if (state.lastResult == PaymentResultKind.OTP_INVALID) {
                    displayFailure()
                }
            }
            is PaymentCheckoutUiState.Pending -> renderPending(state.paid)
            PaymentCheckoutUiState.Fulfilled -> renderSuccessfulCheckout()
            PaymentCheckoutUiState.AlreadyOwned -> renderAlreadyOwnedCheckout()
            is PaymentCheckoutUiState.SessionExpired -> renderSessionExpired(state)
            is PaymentCheckoutUiState.Closed -> {
                renderClosed(state.result, state.canUseGooglePlay)
            }
            is PaymentCheckoutUiState.GooglePlayOptions -> renderGooglePlayOptions(state)
            is PaymentCheckoutUiState.Recoverable -> renderRecoverable(state)
        }
    }

    /**
     * With no offers, the screen shows an unavailable message and its button asks for the fallback
     * again. With offers, the button opens a list whose labels are in the same order as
     * state.offers, so a tapped index selects the matching offer. The dialog opens only if it is
     * not already showing and the bottom sheet allows a Google Play launch.
     */
    private fun renderGooglePlayOptions(state: PaymentCheckoutUiState.GooglePlayOptions) {
        errorHideViews()
        binding.resultView.isVisible = false
        binding.resultText.isVisible = true
        binding.resultText.setText(
            if (state.offers.isEmpty()) {
                R.string.payment_google_play_unavailable
            } else {
                R.string.payment_google_play_choose_plan
            }
        )
        binding.close.isVisible = true
        binding.nextButton.visibility = View.VISIBLE
        binding.nextButton.isEnabled = true
        binding.nextButton.setText(
            if (state.offers.isEmpty()) {
                R.string.try_again
            } else {
                R.string.payment_google_play_choose_plan
            }
        )
        binding.nextButton.setOnClickListener {
            if (state.offers.isEmpty()) {
                checkoutViewModel?.requestGooglePlayFallback()
            } else if (fallbackDialog?.isShowing != true && paymentBottomSheet?.canLaunchGooglePlay() == true) {
                // Each row is the offer title and its terms on two lines.
                fallbackDialog = MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.payment_google_play_choose_plan)
                    .setItems(state.offers.map { "${it.title}\n${it.terms}" }.toTypedArray()) { _, index ->
                        checkoutViewModel?.selectGooglePlayOffer(state.offers[index])
                    }
                    .setNegativeButton(R.string.close, null)
                    .create()
                    .also { it.show() }
            }
        }
    }

    /**
     * The text is the ready label plus the localized price on a second line. A null or blank price
     * is dropped, leaving only the label.
     */
    private fun renderStoreReady(state: PaymentCheckoutUiState.StoreReady) {
        errorHideViews()
        binding.resultView.isVisible = false
        binding.resultText.isVisible = true
        binding.resultText.text = listOfNotNull(
            getString(R.string.payment_google_play_ready),
            state.localizedPrice?.takeIf(String::isNotBlank)
        ).joinToString("\n")
        binding.nextButton.visibility = View.VISIBLE
        binding.nextButton.setText(R.string.continue_button)
        binding.nextButton.isEnabled = true
        binding.nextButton.setOnClickListener {
            // The canLaunch lambda lets the bottom sheet's check run when the launch happens, not
            // when the button is bound.
            checkoutViewModel?.launchGooglePlay(
                requireActivity(),
                canLaunch = { paymentBottomSheet?.canLaunchGooglePlay() == true }
            )
        }
        binding.close.isVisible = true
    }

    /**
     * Rebuilds the code form on each OtpRequired render. When acceptsCode is false, the input is
     * disabled and the keyboard is hidden. The resend button is left to configureV2Resend.
     */
    private fun showOtpForm(state: PaymentCheckoutUiState.OtpRequired) {
        // Also true on the first render after a session expiry, because renderedOtpSessionId is
        // null then.
        val sessionChanged = state.sessionId != renderedOtpSessionId
        if (sessionChanged) {
            binding.code.clear()
            otpCode = null
            renderedOtpSessionId = state.sessionId
        }
        binding.progressIndicator.hide()
        binding.resultView.isVisible = false
        binding.resultText.isVisible = false
        binding.close.isVisible = false
        binding.verification.isVisible = true
        binding.enterCode.isVisible = true
        binding.code.isVisible = true
        binding.code.isEnabled = state.acceptsCode
        // The message follows the last result. For example, OTP_INVALID with attemptsLeft 2 shows
        // the attempts-left text with 2, and a null count falls back to the incorrect-code text.
        // Other results show the user's own number, or the generic verification title when there
        // is none.
        binding.enterCode.text = when (state.lastResult) {
            PaymentResultKind.OTP_EXPIRED -> getString(R.string.payment_otp_expired)
            PaymentResultKind.OTP_EXHAUSTED -> getString(R.string.payment_otp_exhausted)
            PaymentResultKind.OTP_SEND_FAILED -> getString(R.string.payment_otp_send_failed)
            PaymentResultKind.OTP_RESEND_EXHAUSTED -> getString(R.string.payment_otp_resend_exhausted)
            PaymentResultKind.OTP_INVALID -> state.policy.attemptsLeft
                ?.let { getString(R.string.payment_otp_attempts_left, it) }
                ?: getString(R.string.RegistrationActivity_incorrect_code)
            else -> Recipient
                .self()
                .e164
                .orElse("")
                .takeIf(String::isNotEmpty)
                ?.let { getString(R.string.enter_code, it) }
                ?: getString(R.string.verification)
        }
        if (state.acceptsCode) {
            showOtpKeyboardIfReady()
        } else {
            binding.code.clearFocusAndHideKeyboard()
        }
    }

    /**
     * Unlike the v2 form, this one always enables input and shows nextButton; the countdown
     * supplies the button's text.
     */
    private fun showLegacyOtpForm() {
        binding.progressIndicator.hide()
        binding.resultView.isVisible = false
        binding.resultText.isVisible = false
        binding.close.isVisible = false
        binding.verification.isVisible = true
        binding.enterCode.isVisible = true
        binding.code.isVisible = true
        binding.code.isEnabled = true
        binding.nextButton.visibility = View.VISIBLE
    }

    /**
     * Runs on every OtpRequired render and cancels any running countdown first, so the wait is
     * recomputed from the server's timestamp. For example, a time 30000 ms ahead starts a 30000 ms
     * countdown. A past or null time gives 0 and an immediate resend button.
     */
    private fun configureV2Resend(state: PaymentCheckoutUiState.OtpRequired) {
        countDownTimer?.cancel()
        isTimerRunning = false
        if (!canResend(state)) {
            binding.nextButton.visibility = View.GONE
            return
        }
        binding.nextButton.visibility = View.VISIBLE
        val availableAt = state.resendAvailableAtEpochMillis
        val remaining = availableAt
            ?.let { it - System.currentTimeMillis() }
            ?.coerceAtLeast(0)
            ?: 0L
        if (remaining > 0) {
            seconds = remaining
            startCountDownTimer(remaining)
        } else {
            binding.nextButton.setText(R.string.resend_code)
            binding.nextButton.isEnabled = true
            binding.nextButton.setOnClickListener { resendCheckoutOtp() }
        }
    }

    /**
     * A null resendsLeft counts as no limit and 0 blocks resending. OTP_RESEND_EXHAUSTED blocks it
     * whatever the count says.
     */
    private fun canResend(state: PaymentCheckoutUiState.OtpRequired): Boolean =
        state.lastResult != PaymentResultKind.OTP_RESEND_EXHAUSTED &&
            (state.policy.resendsLeft == null || state.policy.resendsLeft > 0)

    /**
     * Clears the old code so digits left from the previous code are not resubmitted.
     */
    private fun resendCheckoutOtp() {
        binding.code.clear()
        otpCode = null
        checkoutViewModel?.resendOtp()
    }

    /**
     * The spinner stays visible beside the text. paid chooses between the awaiting-fulfillment and
     * the pending text.
     */
    private fun renderPending(paid: Boolean) {
        errorHideViews()
        binding.resultView.isVisible = false
        binding.progressIndicator.show()
        binding.resultText.isVisible = true
        binding.resultText.setText(
            if (paid) {
                R.string.payment_paid_awaiting_fulfillment
            } else {
                R.string.payment_pending
            }
        )
        binding.close.isVisible = true
    }

    /**
     * Results are reported before the delayed dismissal, so they are in place when
     * completeCheckout runs.
     */
    private fun renderSuccessfulCheckout() {
        errorHideViews()
        binding.resultView.isVisible = true
        binding.resultText.isVisible = true
        binding.resultView.setImageResource(
            R.drawable.ic_fluent_checkmark_circle_48_regular__1__1
        )
        binding.resultText.setText(R.string.payment_success)
        binding.close.isVisible = false
        dispatchV2ProductResult()
        scheduleCheckoutDismiss()
    }

    /**
     * Sets no activity result. A Target payment reports a campaign update; any other type reloads
     * the profile.
     */
    private fun renderAlreadyOwnedCheckout() {
        errorHideViews()
        binding.resultView.isVisible = true
        binding.resultText.isVisible = true
        binding.resultView.setImageResource(
            R.drawable.ic_fluent_checkmark_circle_48_regular__1__1
        )
        binding.resultText.setText(R.string.billing_item_already_owned)
        binding.close.isVisible = false
        if (paymentViewModel.paymentType is PaymentViewModel.PaymentType.Target) {
            paymentBottomSheet?.setResult(CAMPAIGN_PAYMENT_UPDATED)
        } else {
            myProfileViewModel.loadProfileV1(true)
        }
        scheduleCheckoutDismiss()
    }

    /**
     * Does nothing while a dismissal is already pending, so repeated Fulfilled emissions do not
     * stack up jobs. After 2000 ms it waits until the view is RESUMED. If the app was in the
     * background, completeCheckout runs on return. The job belongs to the view's scope and ends
     * with the view.
     */
    private fun scheduleCheckoutDismiss() {
        if (checkoutDismissJob?.isActive == true) {
            return
        }
        checkoutDismissJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(2000L)
            // Complete the checkout once the view is resumed again
            viewLifecycleOwner.lifecycle.withStateAtLeast(Lifecycle.State.RESUMED) {
                paymentBottomSheet?.completeCheckout()
            }
        }
    }

    /**
     * Target returns early and skips the profile reload. The product id is taken first from
     * productId and then from the selected offer. PaymentType.Buy counts as premium even when no
     * id matches.
     */
    private fun dispatchV2ProductResult() {
        if (paymentViewModel.paymentType is PaymentViewModel.PaymentType.Target) {
            paymentBottomSheet?.setResult(CAMPAIGN_PAYMENT_UPDATED)
            return
        }

        val productId = paymentViewModel.productId ?: paymentViewModel.selectedOffer?.id
        if (productId?.startsWith("business") == true) {
            requireActivity().setResult(RESULT_OK, Intent().putExtra("purchaseStatus", true))
        } else if (productId?.startsWith("premium") == true ||
            paymentViewModel.paymentType == PaymentViewModel.PaymentType.Buy
        ) {
            requireActivity().setResult(RESULT_OK, Intent().putExtra("premium", true))
            paymentBottomSheet?.setResult(PREMIUM_PURCHASED)
        } else if (paymentViewModel.paymentType is PaymentViewModel.PaymentType.StickerBuy) {
            paymentBottomSheet?.setResult(STICKER_PURCHASED)
        } else if (paymentViewModel.paymentType is PaymentViewModel.PaymentType.SuperLikeBuy) {
            paymentBottomSheet?.setResult(SUPER_LIKE_PURCHASED)
        } else if (paymentViewModel.paymentType is PaymentViewModel.PaymentType.Gift ||
            paymentViewModel.paymentType is PaymentViewModel.PaymentType.StickerGift
        ) {
            paymentBottomSheet?.setResult(GIFT_PURCHASED)
        }
        // Gift purchases do not change the buyer's own profile, so only they skip the reload.
        if ((paymentViewModel.paymentType !is PaymentViewModel.PaymentType.Gift) &&
            (paymentViewModel.paymentType !is PaymentViewModel.PaymentType.StickerGift)
        ) {
            myProfileViewModel.loadProfileV1(true)
        }
    }

    /**
     * canUseGooglePlay defaults to false. nextButton then stays hidden, as errorHideViews left it.
     */
    private fun renderClosed(
        result: PaymentResultKind,
        canUseGooglePlay: Boolean = false
    ) {
        errorHideViews()
        binding.resultView.isVisible = true
        binding.resultText.isVisible = true
        binding.resultView.setImageResource(R.drawable.ic_fluent_dismiss_circle_48_regular_1)
        binding.resultText.setText(
            when (result) {
                PaymentResultKind.INSUFFICIENT_FUNDS -> R.string.insufficient_balance
                PaymentResultKind.SERVICE_INACTIVE -> R.string.payment_service_inactive
                PaymentResultKind.PROVIDER_REJECTED -> R.string.ConfirmPayment__payment_failed
                PaymentResultKind.PRODUCT_PURCHASE_PENDING ->
                    R.string.payment_blocking_purchase_finished
                else -> R.string.try_again
            }
        )
        binding.close.isVisible = true
        // Offers a switch to Google Play after the failure; the tap asks the checkout for the
        // fallback options.
        if (canUseGooglePlay) {
            binding.nextButton.visibility = View.VISIBLE
            binding.nextButton.isEnabled = true
            binding.nextButton.setText(R.string.payment_pay_with_google_play)
            binding.nextButton.setOnClickListener {
                checkoutViewModel?.requestGooglePlayFallback()
            }
        }
    }

    /**
     * Shows the clock icon, unlike the cross used by renderClosed. Reasons without a case show the
     * try-again text. The retry button appears only when canRetry is true.
     */
    private fun renderRecoverable(state: PaymentCheckoutUiState.Recoverable) {
        errorHideViews()
        binding.resultView.isVisible = true
        binding.resultText.isVisible = true
        binding.resultView.setImageResource(R.drawable.ic_fluent_clock_48_regular_1)
        binding.resultText.setText(
            when (state.reason) {
                PaymentFailureReason.TMCELL_REQUIRED -> R.string.payment_tmcell_required
                PaymentFailureReason.CHECKOUT_IN_PROGRESS -> R.string.payment_checkout_in_progress
                PaymentFailureReason.INVALID_STORE_CONTEXT ->
                    R.string.payment_google_play_configuration_error
                PaymentFailureReason.STORE_UNAVAILABLE ->
                    R.string.payment_google_play_connection_error
                PaymentFailureReason.PRODUCT_UNAVAILABLE ->
                    R.string.payment_google_play_product_unavailable
                else -> R.string.try_again
            }
        )
        binding.nextButton.visibility = if (state.canRetry) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (state.canRetry) {
            binding.nextButton.setText(R.string.DeviceListActivity_try_again)
            binding.nextButton.isEnabled = true
            binding.nextButton.setOnClickListener { checkoutViewModel?.retry() }
        }
        binding.close.isVisible = true
    }

    /**
     * Clearing renderedOtpSessionId means the next OtpRequired counts as a new session and clears
     * the input, even if it arrives with the same id.
     */
    private fun renderSessionExpired(state: PaymentCheckoutUiState.SessionExpired) {
        errorHideViews()
        binding.code.clear()
        otpCode = null
        renderedOtpSessionId = null
        ViewUtil.hideKeyboard(requireContext(), binding.code)
        binding.resultView.isVisible = true
        binding.resultText.isVisible = true
        binding.resultView.setImageResource(R.drawable.ic_fluent_clock_48_regular_1)
        binding.resultText.setText(R.string.payment_session_expired)
        binding.close.isVisible = true
        binding.nextButton.visibility = View.VISIBLE
        binding.nextButton.setText(R.string.continue_button)
        binding.nextButton.isEnabled = true
        // The expired state itself is passed back so the view model can restart that session.
        binding.nextButton.setOnClickListener { checkoutViewModel?.restartExpiredSession(state) }
    }

    /**
     * Cancels the pending job first so completeCheckout cannot also run after the sheet is
     * dismissed.
     */
    private fun dismissPaymentSheet() {
        checkoutDismissJob?.cancel()
        paymentBottomSheet?.dismiss()
    }

    /**
     * The close button is visible only in v2, so legacy users cannot leave while a request is in
     * flight.
     */
    private fun showLoading() {
        errorHideViews()
        binding.close.isVisible = usesPaymentsV2
        binding.resultView.isVisible = false
        binding.resultText.isVisible = true
        binding.resultText.setText(R.string.payment_pending)
        binding.progressIndicator.show()
    }

    /**
     * The listener is removed before the shake is cleared, so the end callback's follow-up
     * (showing the button, refocusing the code) cannot run for a shake stopped here.
     */
    private fun stopOtpInput() {
        binding.code.isEnabled = false
        binding.code.clearFocusAndHideKeyboard()
        binding.failureView.animation?.setAnimationListener(null)
        binding.failureView.clearAnimation()
        binding.failureView.isVisible = false
    }

    /**
     * Shows the failure view and shakes it. The returned future completes with false if the view
     * was destroyed before the shake ended, and true otherwise. The shake moves 30 px, lasts 50 ms
     * and repeats 7 times, so it runs 8 times, about 400 ms in all.
     */
    private fun displayFailure(): ListenableFuture<Boolean> {
        val future = SettableFuture.create<Boolean>()
        if (!usesPaymentsV2) {
            showLegacyOtpForm()
        }
        binding.failureView.isVisible = true
        binding.code.clear()
        ViewUtil.hideKeyboard(requireContext(), binding.code)
        // SRC_IN tints the background red while keeping its shape.
        binding.failureView.background.colorFilter = PorterDuffColorFilter(
            ContextCompat.getColor(requireContext(), R.color.red_500),
            PorterDuff.Mode.SRC_IN
        )
        val animation = TranslateAnimation(0f, 30f, 0f, 0f).apply {
            duration = 50
            repeatCount = 7
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) = Unit

                override fun onAnimationRepeat(animation: Animation) = Unit

                override fun onAnimationEnd(animation: Animation) {
                    // The view may have been destroyed while the shake was running.
                    val currentBinding = _binding
                    if (currentBinding == null) {
                        future.set(false)
                        return
                    }
                    currentBinding.failureView.isVisible = false
                    if (usesPaymentsV2) {
                        // The state is read again when the shake ends, because it may have left
                        // OtpRequired meanwhile. The resend button comes back only if resending is
                        // still allowed.
                        val currentState = checkoutViewModel?.uiState?.value
                        val otpState = currentState as? PaymentCheckoutUiState.OtpRequired
                        currentBinding.nextButton.visibility = if ((otpState != null) && canResend(otpState)) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                        if (otpState != null && currentBinding.code.isEnabled && currentBinding.code.isShown) {
                            showOtpKeyboardIfReady()
                        }
                    } else {
                        currentBinding.nextButton.visibility = View.VISIBLE
                        showOtpKeyboardIfReady()
                    }
                    future.set(true)
                }
            })
        }
        binding.failureView.startAnimation(animation)
        return future
    }

    /**
     * The common starting point for every result screen: it locks input and hides the spinner,
     * close button, nextButton and code form. Each caller then shows only what it needs.
     */
    private fun errorHideViews() {
        stopOtpInput()
        binding.progressIndicator.hide()
        binding.close.isVisible = false
        binding.nextButton.visibility = View.GONE
        binding.verification.isVisible = false
        binding.enterCode.isVisible = false
        binding.code.isVisible = false
    }

    /**
     * time is in milliseconds, and the timer ticks every 1000 ms. A start while one is running is
     * ignored; callers that need a fresh countdown cancel and reset the flag first.
     */
    private fun startCountDownTimer(time: Long) {
        if (isTimerRunning) {
            return
        }

        isTimerRunning = true
        countDownTimer = object : CountDownTimer(time, 1000) {
            // The parameter is the milliseconds left. For example, 95000 gives 95 s, shown as
            // "01:35", while the button stays disabled.
            override fun onTick(seconds: Long) {
                val duration = seconds / 1000
                val minutes = duration / 60
                val seconds = duration % 60
                val secondVar = when (seconds) {
                    0L -> 1L
                    60L -> 59L
                    else -> seconds
                }
                val formattedTime = String.format(Locale.getDefault(), "%02d:%02d", minutes, secondVar)
                binding.nextButton.apply {
                    text = getString(R.string.resend_code_seconds, formattedTime)
                    isEnabled = false
                }
            }

            // Re-enables the button and binds the resend that matches the active flow.
            override fun onFinish() {
                isTimerRunning = false
                binding.nextButton.apply {
                    setText(R.string.resend_code)
                    isEnabled = true
                }
                binding.nextButton.setOnClickListener { _ ->
                    if (usesPaymentsV2) {
                        resendCheckoutOtp()
                    } else {
                        paymentViewModel.resendOtp()
                    }
                }
            }
        }
        countDownTimer!!.start()
    }

    /**
     * The cancel and flag reset let startCountDownTimer begin again from seconds. Nothing starts
     * if no wait has been received.
     */
    private fun restartCountDownTimer() {
        countDownTimer?.cancel()
        isTimerRunning = false
        if (!usesPaymentsV2) {
            showLegacyOtpForm()
        }
        binding.progressIndicator.hide()
        binding.nextButton.visibility = View.VISIBLE
        seconds?.let(::startCountDownTimer)
    }

    override fun onResume() {
        super.onResume()
        // The view's lifecycle can reach RESUMED later than the fragment's, so the coroutine waits
        // for it before asking for the keyboard.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.withStateAtLeast(Lifecycle.State.RESUMED) {
                showOtpKeyboardIfReady()
            }
        }
    }

    /**
     * The keyboard is requested only when the view is resumed, v2 is showing the code form, and
     * the input is visible and enabled.
     */
    private fun showOtpKeyboardIfReady() {
        if (!viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return
        }
        if (usesPaymentsV2 && checkoutViewModel?.uiState?.value !is PaymentCheckoutUiState.OtpRequired) {
            return
        }
        if (binding.code.isShown && binding.code.isEnabled) {
            binding.code.focusAndShowKeyboard()
        }
    }

    /**
     * Closes the dialog, cancels the dismissal and the countdown, and detaches the shake callback
     * before the binding is dropped. These steps still use the binding, so clearing it must come
     * last.
     */
    override fun onDestroyView() {
        fallbackDialog?.dismiss()
        fallbackDialog = null
        super.onDestroyView()
        checkoutDismissJob?.cancel()
        checkoutDismissJob = null
        countDownTimer?.cancel()
        countDownTimer = null
        isTimerRunning = false
        binding.failureView.animation?.setAnimationListener(null)
        binding.failureView.clearAnimation()
        _binding = null
    }

    /**
     * Result keys passed to the payment bottom sheet's setResult.
     */
    companion object {
        const val CAMPAIGN_PAYMENT_UPDATED = "campaignPaymentUpdated"
        const val ACTIVITY_PURCHASED = "activityPurchased"
        const val PREMIUM_PURCHASED = "premiumPurchased"
        const val STICKER_PURCHASED = "stickerPurchased"
        const val GIFT_PURCHASED = "giftPurchased"
        const val GUEST_PURCHASED = "guestPurchased"
        const val SUPER_LIKE_PURCHASED = "superLikePurchased"
    }
}
