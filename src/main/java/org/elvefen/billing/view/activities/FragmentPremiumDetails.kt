/*
 * Shows the premium benefits page. When the "prefs" argument is true, it also shows the user's
 * subscription expiry and a way to cancel it. onCreateView inflates a view binding. onViewCreated
 * takes the purchase view model from the hosting BuyPremiumActivity and then either observes
 * subscription data or builds a clickable terms text. bindAdapter branches on the same prefs flag
 * and fills the list from getConfiguration. A cancel request goes from the confirm dialog to
 * viewModel.cancelSubscription, and the subCancelResult observer undoes the dimmed, loading state
 * the dialog set.
 */
package org.elvefen.billing.view.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Locale
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.billing.viewmodel.BuyPremiumViewModel
import org.elvefen.components.ui.NonScrollableLinearLayoutManager
import org.elvefen.components.ui.view.BaseListFragment
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.DSLConfiguration
import org.thoughtcrime.securesms.components.settings.DSLSettingsIcon
import org.thoughtcrime.securesms.components.settings.DSLSettingsText
import org.thoughtcrime.securesms.components.settings.app.privacy.PremiumVisibilityState
import org.thoughtcrime.securesms.components.settings.app.privacy.PrivacySettingsViewModel
import org.thoughtcrime.securesms.components.settings.configure
import org.thoughtcrime.securesms.databinding.FragmentPremiumDetailsBinding
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter

/**
 * The factory is handed to BaseListFragment. By default it creates a
 * NonScrollableLinearLayoutManager for the given context, but a caller may pass any other manager.
 */
class FragmentPremiumDetails(
    override var layoutManager: (Context) -> RecyclerView.LayoutManager = { NonScrollableLinearLayoutManager(it) }
) : BaseListFragment(layoutManager) {

    // Holds the inflated binding only between a successful onCreateView and onDestroyView. It
    // stays null when inflation failed.
    private var _binding: FragmentPremiumDetailsBinding? = null
    // Throws if read while _binding is null, so any path that may run without a view must check
    // _binding first.
    private val binding: FragmentPremiumDetailsBinding get() = _binding!!
    // Assigned in onViewCreated from the host activity, so this fragment observes the same
    // subscription LiveData the activity holds.
    private lateinit var viewModel: BuyPremiumViewModel
    // Scoped to this fragment through the viewModel() delegate. It drives the premium badge switch
    // and its errors.
    private val privacySettingsViewModel: PrivacySettingsViewModel by viewModel()
    // Null until onViewCreated. Missing arguments leave it null, which every "== true" check
    // treats like false.
    private var prefs: Boolean? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Any inflation failure is logged, finishes the host activity and returns a null view, so
        // later lifecycle code must tolerate a missing binding.
        try {
            _binding = FragmentPremiumDetailsBinding.inflate(inflater, container, false)
        } catch (e: InflateException) {
            Log.e("FragmentPremiumDetails", "Failed to inflate layout due to unsupported drawable features", e)
            activity?.finish()
            return null
        } catch (e: Exception) {
            Log.e("FragmentPremiumDetails", "Unexpected error during layout inflation", e)
            activity?.finish()
            return null
        }
        return binding.root
    }

    @SuppressLint()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast requires the host to be a BuyPremiumActivity; any other host throws
        // ClassCastException here.
        val activity = requireActivity()
        viewModel = (activity as BuyPremiumActivity).viewModel
        // prefs is assigned before super.onViewCreated is called and before bindAdapter can read
        // it, so both use the same branch.
        prefs = arguments?.getBoolean("prefs", false)
        super.onViewCreated(view, savedInstanceState)

        // Stops here when onCreateView returned null after a failed inflation.
        if (_binding == null) return

        binding.nestedScroll.overScrollMode = View.OVER_SCROLL_NEVER

        // Routes through the back dispatcher, so registered back callbacks run as for a system
        // back press.
        binding.toolbar.setNavigationOnClickListener {
            this@FragmentPremiumDetails.activity?.onBackPressedDispatcher?.onBackPressed()
        }

        if (prefs == true) {
            // The fetch is started before observing. LiveData still delivers the value to the
            // observer below once it is posted, as long as the view lifecycle is active.
            viewModel.fetchSubscriptionSettings()
            binding.subscriptionDate.visibility = View.VISIBLE
            binding.subsDateTxt.visibility = View.VISIBLE
            // A null emission is ignored, leaving the date text and button state from the previous
            // emission in place.
            viewModel.subscriptionSettings.observe(viewLifecycleOwner) { subscriptions ->
                if (subscriptions != null) {
                    // A raw expiry in the form "yyyy-MM-dd HH:mm:ss" is shown as "dd.MM.yyyy". A
                    // value that is empty or cannot be parsed shows as an empty string.
                    binding.subsDate.text = subscriptions.expireDate.formatToLocal()
                    // The listener is replaced on every emission, so the confirmation message
                    // always quotes the latest expiry date.
                    binding.removeSubscription.setOnClickListener {
                        val message = requireContext().getString(
                            R.string.subs_date,
                            subscriptions.expireDate.formatToLocal()
                        )
                        subsCancelClicked(message)
                    }
                    // A null autoRenewing counts as not renewing, which hides the cancel button
                    // and shows the activated text.
                    if (subscriptions.autoRenewing == true) {
                        binding.removeSubscription.visibility = View.VISIBLE
                        binding.applyTerms.text = resources.getString(R.string.cancel_sub_terms)
                    } else {
                        binding.applyTerms.text = resources.getString(R.string.premium_activated)
                        binding.removeSubscription.visibility = View.GONE
                    }
                }
            }
            // Both outcomes clear the loading overlay and restore full opacity set in
            // subsCancelClicked. A null or empty message brings the cancel button back; a
            // non-empty one hides it and switches the terms text to the activated string.
            viewModel.subCancelResult.observe(viewLifecycleOwner) {
                binding.loading.visibility = View.GONE
                binding.nestedScroll.alpha = 1f
                if (it?.message.isNullOrEmpty()) {
                    binding.removeSubscription.visibility = View.VISIBLE
                } else {
                    binding.removeSubscription.visibility = View.GONE
                    binding.applyTerms.text =  resources.getString(R.string.premium_activated)
                }
            }
        } else {
            binding.subscriptionDate.visibility = View.GONE
            binding.removeSubscription.visibility = View.GONE
            // The full rules sentence is wrapped so that two substrings in it can become separate
            // click targets.
            val spannableString =
                SpannableString(ContextCompat.getString(requireContext(), R.string.link_premium_rules))
            // Each span covers exactly the first occurrence of the R.string.terms or
            // R.string.privacy text inside the rules string. The end index is the start plus the
            // substring length.
            val termsIndex = spannableString.indexOf(getString(R.string.terms))
            val termsEndIndex = termsIndex + getString(R.string.terms).length
            val privacyIndex = spannableString.indexOf(getString(R.string.privacy))
            val privacyEndIndex = privacyIndex + getString(R.string.privacy).length
            // Each span opens its page in whatever app handles ACTION_VIEW for that URI.
            val termsClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(Intent.ACTION_VIEW, "https://app.example/terms".toUri())
                    startActivity(intent)
                }
            }
            val privacyClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(Intent.ACTION_VIEW, "https://app.example/privacy".toUri())
                    startActivity(intent)
                }
            }
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the word outside the
            // clickable region.
            spannableString.setSpan(
                termsClickableSpan,
                termsIndex,
                termsEndIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                privacyClickableSpan,
                privacyIndex,
                privacyEndIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            binding.applyTerms.text = spannableString
            // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpans.
            binding.applyTerms.movementMethod = LinkMovementMethod.getInstance()
        }

        // Fades the toolbar title in once the content scrolls past 200px and out again when back above it
        binding.nestedScroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            if (scrollY > oldScrollY) {
                // The visibility check starts the fade only once per crossing. For example,
                // scrolling from 240 to 250 while the title is already visible does nothing, while
                // a first move from 190 to 210 starts the fade-in.
                if (scrollY > 200 && binding.toolbarTitle.visibility == View.INVISIBLE) {
                    binding.toolbarTitle.animate().alpha(1f).setDuration(200)
                        .withStartAction {
                            binding.toolbarTitle.visibility = View.VISIBLE
                        }
                }
            } else if (scrollY <= 200 && binding.toolbarTitle.visibility == View.VISIBLE) {
                // The title becomes INVISIBLE only after the fade completes, so the scroll-down
                // branch can detect it again next time.
                binding.toolbarTitle.animate().alpha(0f).setDuration(200).withEndAction {
                    binding.toolbarTitle.visibility = View.INVISIBLE
                }
            }
        })
    }

    // In prefs mode, every PremiumVisibilityState emission rebuilds the whole list with the badge
    // switch. Errors are passed to showError, and getProfileSettings is called after both
    // observers are attached. Otherwise a static list without the switch is submitted once.
    override fun bindAdapter(adapter: MappingAdapter) {
        if (prefs == true) {
            privacySettingsViewModel.premiumVisibilityState.observe(viewLifecycleOwner) {
                adapter.submitList(getConfiguration(it).toMappingModelList())
            }
            privacySettingsViewModel.premiumVisibilityErrors.observe(viewLifecycleOwner) {
                // The double-bang assumes the error LiveData never emits null.
                binding.root.showError(it!!)
            }
            privacySettingsViewModel.getProfileSettings()
        } else {
            adapter.submitList(getConfiguration(null).toMappingModelList())
        }
    }

    // A null state leaves out the badge switch and its divider, so only the benefit rows are
    // built.
    private fun getConfiguration(privacySettingsState: PremiumVisibilityState?): DSLConfiguration {
        return configure {
            if (privacySettingsState != null) {
                // isChecked reflects the current state. A click asks the view model to store the
                // opposite value, and the new state then comes back through the observer in
                // bindAdapter.
                switchSinglePref(
                    title = DSLSettingsText.from(R.string.show_premium_badge),
                    summary = DSLSettingsText.from(R.string.show_premium_badge_summary),
                    isEnabled = privacySettingsState.isEnabled,
                    isChecked = privacySettingsState.showPremiumIcon,
                    onClick = {
                        privacySettingsViewModel.setShowPremiumIcon(!privacySettingsState.showPremiumIcon)
                    }
                )
                dividerPref()
            }

            // The benefit rows have empty click handlers and only describe features.
            // clickFirstPref and clickLastPref frame the group of clickPref rows in between.
            clickFirstPref(
                title = DSLSettingsText.from(R.string.visiting),
                summary = DSLSettingsText.from(R.string.visiting_desc),
                icon = AppCompatResources.getDrawable(requireContext(), R.drawable.visiting)
                    ?.let { DSLSettingsIcon.from(it) },
                onClick = {}
            )

            clickPref(
                title = DSLSettingsText.from(R.string.ad_remove),
                summary = DSLSettingsText.from(R.string.ad_remove_desc),
                icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ad_remove)
                    ?.let { DSLSettingsIcon.from(it) },
                onClick = {}
            )

            clickPref(
                title = DSLSettingsText.from(R.string.faster_content_title),
                summary = DSLSettingsText.from(R.string.faster_content_desc),
                icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_fluent_reels_up)
                    ?.let { DSLSettingsIcon.from(it) },
                onClick = {}
            )

            clickPref(
                title = DSLSettingsText.from(R.string.faster_2x_title),
                summary = DSLSettingsText.from(R.string.faster_2x_desc),
                icon = AppCompatResources.getDrawable(requireContext(), R.drawable.faster_2x_title)
                    ?.let { DSLSettingsIcon.from(it) },
                onClick = {}
            )

            clickPref(
                title = DSLSettingsText.from(R.string.files_up_title),
                summary = DSLSettingsText.from(R.string.files_up_desc),
                icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_fleunt_files_up)
                    ?.let { DSLSettingsIcon.from(it) },
                onClick = {}
            )

            clickPref(
                title = DSLSettingsText.from(R.string.reels_up_to_title),
                summary = DSLSettingsText.from(R.string.reels_up_to_desc),
                icon = AppCompatResources.getDrawable(requireContext(), R.drawable.video_2x)
                    ?.let { DSLSettingsIcon.from(it) },
                onClick = {}
            )

            clickPref(
                title = DSLSettingsText.from(R.string.online_status),
                summary = DSLSettingsText.from(R.string.online_status_desc),
                icon = AppCompatResources.getDrawable(requireContext(), R.drawable.online)
                    ?.let { DSLSettingsIcon.from(it) },
                onClick = {}
            )

            clickPref(
                title = DSLSettingsText.from(R.string.last_seen_time),
                summary = DSLSettingsText.from(R.string.last_seen_time_desc),
                icon = AppCompatResources.getDrawable(requireContext(), R.drawable.last_seen_time)
                    ?.let { DSLSettingsIcon.from(it) },
                onClick = {}
            )

            clickPref(
                title = DSLSettingsText.from(R.string.x2_limits),
                summary = DSLSettingsText.from(R.string.x2_limits_desc),
                icon = ContextCompat.getDrawable(requireContext(), R.drawable.x2)!!
                    .let { DSLSettingsIcon.from(it) },
                onClick = {}
            )

            clickLastPref(
                title = DSLSettingsText.from(R.string.status_premium),
                summary = DSLSettingsText.from(R.string.status_premium_desc),
                icon = ContextCompat.getDrawable(requireContext(), R.drawable.premium_status)!!
                    .let { DSLSettingsIcon.from(it) },
                onClick = {}
            )
        }
    }

    private fun subsCancelClicked(message: String) {
        // The dialog only asks for confirmation; the actual cancel request starts in the positive
        // button handler.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.cancel_subscription_title))
            .setMessage(message)
            .setPositiveButton(getContext()?.getString(R.string.confirm_cancel)) { dialog, _ ->
                dialog.dismiss()
                // Dims the content and shows the loading view until subCancelResult emits, and the
                // observer in onViewCreated then reverses both changes.
                binding.nestedScroll.alpha = 0.6f
                binding.loading.visibility = View.VISIBLE
                viewModel.cancelSubscription()
            }
            .setNegativeButton(getContext()?.getString(R.string.PaymentsRecoveryPhraseFragment__previous)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
        // Buttons exist only after show() has run, so the colours are applied to the returned
        // dialog rather than through the builder.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.signal_colorPrimary))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.signal_alert_primary))
    }

    // Parses "yyyy-MM-dd HH:mm:ss" and re-formats as "dd.MM.yyyy", both in the default locale. A
    // null, empty or unparsable input returns an empty string instead of throwing.
    private fun String?.formatToLocal(): String {
        if (this.isNullOrEmpty()) return ""

        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val date = inputFormat.parse(this)
            outputFormat.format(date)
        } catch (_: Exception) {
            ""
        }
    }

    // The running title animation is cancelled before the binding is cleared, so its end action
    // does not run against the released view.
    override fun onDestroyView() {
        super.onDestroyView()
        binding.toolbarTitle.animate()?.cancel()
        _binding = null
    }
}
