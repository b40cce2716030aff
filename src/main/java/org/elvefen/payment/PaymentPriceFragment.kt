/*
 * Shows the list of subscription offers for one subscription type, with a toolbar title and a
 * rules paragraph chosen by that type. The type comes from the "type" fragment argument, which is
 * matched against each SubscriptionType's typeName. It falls back to BUSINESS when the argument is
 * missing or matches nothing. Offers arrive through the shared paymentViewModel's subscriptions
 * LiveData and go into a PaymentAdapter built from that same view model. The binding exists only
 * between onCreateView and onDestroyView, so all view work must happen inside that window.
 */
package org.elvefen.payment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import org.elvefen.SpacesItemDecoration
import org.elvefen.base.ui.AndroidUtilities
import org.elvefen.payment.adapters.PaymentAdapter
import org.elvefen.payment.views.BasePaymentFragment
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentPaymentPriceBinding

class PaymentPriceFragment : BasePaymentFragment() {
    private var _binding: FragmentPaymentPriceBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!
    var loading: AlertDialog? = null

    /**
     * Being lazy, one adapter instance outlives each view and is reattached to every new
     * RecyclerView.
     */
    private val adapter by lazy { PaymentAdapter(paymentViewModel) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPaymentPriceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val type = arguments?.getString("type")?.let {
            SubscriptionType.entries.find { i -> i.typeName == it }
        } ?: SubscriptionType.BUSINESS

        // Used as an expression, this when must cover every SubscriptionType, so a new type will
        // not compile until it is given a title here.
        binding.toolbar.title = when(type) {
            SubscriptionType.BUSINESS -> getString(R.string.link_business_title)
            SubscriptionType.PREMIUM -> getString(R.string.select_premium_term)
        }

        binding.toolbar.setNavigationOnClickListener { findNavController().popBackStack() }

        initAdapter()

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed. A null
        // value or null offers leaves the adapter's current data unchanged.
        paymentViewModel.subscriptions.observe(viewLifecycleOwner) {
            if (it != null)
                it.offers?.let { offers -> adapter.setData(offers) }
        }

        when(type) {
            SubscriptionType.BUSINESS -> initView(R.string.link_business_rules)
            SubscriptionType.PREMIUM -> initView(R.string.link_premium_rules)
        }
    }

    private fun initAdapter() {
        binding.items.adapter = adapter
        binding.items.layoutManager = LinearLayoutManager(requireContext())
        val spacesItemDecoration = SpacesItemDecoration(AndroidUtilities.newDp(requireContext(), 8f))
        // The RecyclerView is new for each view, so decorations do not pile up across view
        // recreations.
        binding.items.addItemDecoration(spacesItemDecoration)
    }

    // Makes the "terms" and "privacy" parts of the rules text open their pages
    private fun initView(rules: Int) {
        val spanned = SpannableString(ContextCompat.getString(requireContext(), rules))

        // The rules string must contain the terms text. Otherwise indexOf gives -1 and setSpan
        // rejects the negative start. The same holds for the privacy text below.
        val termStart = spanned.indexOf(getString(R.string.terms))
        val termEnd = termStart + getString(R.string.terms).length

        val privacyStart = spanned.indexOf(getString(R.string.privacy))
        val privacyEnd = privacyStart + getString(R.string.privacy).length

        val termsClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms"))
                startActivity(intent)
            }
        }
        val privacyClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy"))
                startActivity(intent)
            }
        }

        spanned.setSpan(termsClickable, termStart, termEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanned.setSpan(privacyClickable, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.learnMore.apply {
            text = spanned
            // Without LinkMovementMethod, taps never reach the ClickableSpan onClick handlers.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun onDestroyView() {
        // Detaching the adapter lets the destroyed RecyclerView be released while the lazily held
        // adapter lives on with the fragment.
        binding.items.adapter = null
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // After onDestroyView has run, _binding is already null here.
        _binding = null
    }
}
