/*
 * Shows the business price-selection screen. It has a toolbar back arrow that pops the navigation
 * stack, a legal notice whose terms and privacy words open external pages, and a list of
 * subscription options. The SubscriptionViewModel is taken from the host BusinessActivity, so the
 * screen works only inside that activity. The first product in each subscriptionDetails emission
 * becomes the selected product and is handed to the list adapter.
 */
package org.elvefen.business.views

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import org.elvefen.SpacesItemDecoration
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.subscription.view.SubscriptionAdapter
import org.elvefen.subscription.viewmodel.SubscriptionViewModel
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentBusinessSelectPriceBinding

class BusinessPriceFragment : Fragment(R.layout.fragment_business_select_price) {
    /**
     * Nullable backing field; the binding getter throws if it is read before onCreateView assigns
     * it.
     */
    private var _binding: FragmentBusinessSelectPriceBinding? = null
    private val binding
        get() = _binding!!
    private lateinit var subscriptionViewModel: SubscriptionViewModel
    private lateinit var adapter: SubscriptionAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBusinessSelectPriceBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException if any activity other than BusinessActivity hosts
        // this fragment.
        subscriptionViewModel = (requireActivity() as BusinessActivity).subscriptionViewModel

        binding.toolbar.setNavigationOnClickListener { findNavController().popBackStack() }

        val spannableString =
            SpannableString(ContextCompat.getString(requireContext(), R.string.link_business_rules))

        val termsText = getString(R.string.terms)
        // The localized terms and privacy words must appear verbatim in the rules string, and
        // spans cover their first occurrence; for example, terms found at index 20 with length 5
        // spans 20 to 25.
        val firstSpanStart = spannableString.indexOf(termsText)
        val firstSpanEnd = firstSpanStart + getString(R.string.terms).length

        val privacyText = getString(R.string.privacy)
        val secondSpanStart = spannableString.indexOf(privacyText)
        val secondSpanEnd = secondSpanStart + getString(R.string.privacy).length

        // Opens the terms page in whichever app handles ACTION_VIEW for that URI.
        val termsClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/terms")
                    )
                )
            }
        }

        val privacyClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://app.example/privacy")
                    )
                )
            }
        }

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a word out of its
        // clickable range.
        spannableString.setSpan(termsClickableSpan, firstSpanStart, firstSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(privacyClickableSpan, secondSpanStart, secondSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        binding.learnMore.text = spannableString
        // Without LinkMovementMethod, taps would never reach the ClickableSpans.
        binding.learnMore.movementMethod = LinkMovementMethod.getInstance()

        setupRecyclerView()

        // Only in night mode is the root background tinted with link_color_background; day mode
        // keeps the layout's own background.
        if ((requireContext().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)) {
            binding.root.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.link_color_background))
        }

        // Only the first product is used; an empty list leaves the earlier selection and the
        // adapter unchanged. The selection is stored on the shared view model, so the host
        // activity's instance sees it too.
        subscriptionViewModel.subscriptionDetails.observe(viewLifecycleOwner) {
            it.firstOrNull()?.let { data ->
                subscriptionViewModel.selectedProductDetails = data
                adapter.setData(data)
            }
        }
    }

    private fun setupRecyclerView() {
        // The adapter takes the view model itself, so this must run after subscriptionViewModel is
        // assigned and before the observer calls adapter.setData.
        adapter = SubscriptionAdapter(subscriptionViewModel)
        binding.items.adapter = adapter
        binding.items.layoutManager = LinearLayoutManager(context)
        // Adds 8dp of spacing through SpacesItemDecoration.
        binding.items.addItemDecoration(SpacesItemDecoration(AndroidUtilities.newDp(requireContext(), 8f)))
    }
}
