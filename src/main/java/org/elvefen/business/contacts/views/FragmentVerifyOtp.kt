/*
 * Shows a one-time-code entry screen for a business contact number, hosted two fragment levels
 * inside a bottom sheet. It shares state with the activity's BusinessViewModel: it reads the phone
 * number for the prompt, reads retryAfter to drive a resend countdown, and reads saveState to
 * switch the send button between spinning, shown, hidden and a failure shake. Entering a complete
 * code calls confirmOtp. When that succeeds, the fragment posts account info holding the number
 * and dismisses the sheet. The resend click listener is attached only when a countdown finishes.
 * The binding exists only between onCreateView and onDestroyView, and the timer is cancelled there
 * too.
 */
package org.elvefen.business.contacts.views

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

import java.util.Locale

import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.business.viewmodels.SaveState
import org.elvefen.regexpForPhone
import org.elvefen.request.models.BusinessAccountInfo
import org.elvefen.request.models.Contacts
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.databinding.LayoutVerifyOtpBottomSheetBinding
import org.thoughtcrime.securesms.util.ViewUtil

class FragmentVerifyOtp : Fragment() {
    lateinit var viewModel: BusinessViewModel
    /**
     * This is nulled in onDestroyView, after which the binding getter throws, so nothing may touch
     * the views once the view is destroyed.
     */
    private var _binding: LayoutVerifyOtpBottomSheetBinding? = null
    private val binding
        get() = _binding!!

    private var countDownTimer: CountDownTimer? = null
    /**
     * Guards startCountDownTimer so that repeated Loaded or null saveState updates do not stack a
     * second countdown on a running one.
     */
    private var isTimerRunning = false
    /**
     * Holds milliseconds despite its name, and stays null until retryAfter delivers a non-empty
     * value, so no countdown can start before then.
     */
    private var seconds: Long? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = LayoutVerifyOtpBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must be an AppSettingsActivity, otherwise this cast throws.
        this.viewModel = (requireActivity() as AppSettingsActivity).viewModel

        binding.enterCode.setText(
            HtmlCompat.fromHtml(
                getString(
                    R.string.enter_code,
                    requireContext().regexpForPhone(viewModel.number.value.toString())
                ), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        )


        // retryAfter is given in seconds; the timer works in milliseconds
        viewModel.retryAfter.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                // For example, "60" becomes 60000 ms; a non-numeric string makes toLong throw.
                this.seconds = it.toLong() * 1000
                // The restart cancels any running timer first, so a new retryAfter value replaces
                // the countdown instead of being ignored by the isTimerRunning guard.
                restartCountDownTimer()
            }
        }

        binding.code.setOnCompleteListener(object : VerificationOtpView.OnCodeEnteredListener {
            override fun onCodeComplete(code: String) {
                // Sends the current number value as it stands, which may be null, together with
                // the entered code.
                viewModel.confirmOtp(Contacts(viewModel.number.value, code))
            }
        })

        viewModel.saveState.observe(viewLifecycleOwner) {
            when (it) {
                SaveState.Done -> {
                    // postValue publishes the info on the main thread later, not synchronously
                    // before the dismiss below.
                    viewModel.businessAccountInfo.postValue(
                        BusinessAccountInfo(
                            null,
                            null,
                            null,
                            listOf(Contacts(viewModel.number.value, null)),
                        )
                    )

                    binding.send.cancelSpinning()
                    binding.send.visibility = View.GONE
                    binding.send.isEnabled = true
                    binding.send.alpha = 1.0f
                    (parentFragment?.parentFragment as BottomSheetDialogFragment).dismiss()
                }
                SaveState.Error -> {
                    binding.send.cancelSpinning()
                    binding.send.visibility = View.GONE
                    displayFailure()
                }
                SaveState.Loaded -> {
                    binding.send.cancelSpinning()
                    binding.send.visibility = View.VISIBLE
                    binding.send.isEnabled = true
                    binding.send.alpha = 1.0f
                    // Re-arms the countdown with the last retryAfter value only when none is
                    // running.
                    if (!isTimerRunning)
                        seconds?.let { startCountDownTimer(it) }
                }
                SaveState.Loading -> {
                    binding.send.setSpinning()
                    binding.send.visibility = View.VISIBLE
                    binding.send.alpha = 1.0f
                    // Blocks further code entry while the request is in flight.
                    binding.code.isEnabled = false
                    ViewUtil.hideKeyboard(requireContext(), binding.code)
                }
                // A null state before any save arrives arms the countdown the same way Loaded
                // does.
                null -> {
                    if (!isTimerRunning)
                        seconds?.let { startCountDownTimer(it) }
                }
            }
        }

        ViewUtil.focusAndShowKeyboard(binding.code)
    }

    /**
     * Clears the code, then shakes a red failure view. Each 50 ms pass moves it 30 px right, and
     * repeatCount 7 gives 8 passes, about 400 ms. After that the view hides, the send button
     * returns, the keyboard reopens, and the returned future is set to true.
     */
    private fun displayFailure(): ListenableFuture<Boolean> {
        val result = SettableFuture.create<Boolean>()
        binding.failureView.visibility = View.VISIBLE
        binding.code.clear()
        ViewUtil.hideKeyboard(requireContext(), binding.code)

        // SRC_IN tints the failure view's background drawable with red_500, keeping its shape.
        binding.failureView.background.colorFilter =
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.red_500
                ), PorterDuff.Mode.SRC_IN
            )

        val animation = TranslateAnimation(0f, 30f, 0f, 0f).apply {
            duration = 50
            repeatCount = 7
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    binding.failureView.visibility = View.GONE
                    binding.send.visibility = View.VISIBLE
                    ViewUtil.focusAndShowKeyboard(binding.code)
                    result.set(true)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }

        binding.failureView.startAnimation(animation)
        return result
    }

    private fun startCountDownTimer(time: Long) {
        if (isTimerRunning) return
        isTimerRunning = true

        // Ticks once per second until the given milliseconds run out.
        countDownTimer = object : CountDownTimer(time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 125000 ms left gives 125 s, which splits into 2 minutes and 5 seconds
                // and shows as "02:05".
                val seconds = millisUntilFinished / 1000
                val minute = seconds / 60
                val second = seconds % 60
                val timeData = String.format(Locale.getDefault(), "%02d:%02d", minute, second)
                binding.send.label = getString(R.string.resend_code_seconds, timeData)
                binding.send.setTextColor(ContextCompat.getColor(requireContext(), R.color.signal_inverse_primary))
                binding.send.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.link_color_secondary_button
                    )
                )
            }

            override fun onFinish() {
                binding.send.label = getString(R.string.resend_code)
                binding.send.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                binding.send.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.signal_colorPrimary
                    )
                )

                // Resending asks the view model for a new code for the same number; a new
                // retryAfter then restarts the countdown.
                binding.send.setOnClickListener {
                    viewModel.sendOtp(Contacts(viewModel.number.value, null))
                }
            }
        }
        countDownTimer?.start()
    }

    private fun restartCountDownTimer() {
        // Clearing the flag is needed because startCountDownTimer returns early while it is true.
        countDownTimer?.cancel()
        isTimerRunning = false
        seconds?.let { startCountDownTimer(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The timer is cancelled before the binding is nulled so that a pending tick cannot reach
        // the views after destruction.
        countDownTimer?.cancel()
        countDownTimer = null
        isTimerRunning = false
        _binding = null
    }
}
