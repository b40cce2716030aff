/*
 * Connects AdvertisementViewModel to the view holder that owns the campaign list. Campaigns arrive
 * through LiveData and go to the holder, and the UI state flow drives the refresh spinner and
 * error messages. A block bound to the view lifecycle watches payments. The holder calls back
 * through AdvertisementInterface for clicks, refresh, paging and paying. The fragment answers with
 * view model calls, the statistics screen or the payment sheet.
 */
package org.elvefen.targeting.advertisement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.elvefen.payment.PaymentBottomSheet
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.elvefen.showError
import org.elvefen.targeting.advertisement.viewModel.AdvertisementViewModel
import org.elvefen.targeting.statistics.StatisticsActivity
import org.elvefen.targeting.viewModel.TargetingState
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentAdvertisingBinding

/**
 * The user's ad campaigns (the app-settings "advertisement" destination). Paid and finished
 * campaigns open their statistics; an approved campaign is paid through the payment sheet, and
 * the list reloads when a campaign payment completes.
 */
class AdvertisementFragment : Fragment(), AdvertisementInterface {

    private var _binding: FragmentAdvertisingBinding? = null
    /**
     * Throws outside the span from onCreateView to onDestroyView, because _binding is null there.
     */
    private val binding get() = _binding!!
    private val viewModel: AdvertisementViewModel by viewModel()
    /**
     * Built once with the fragment and kept when its view is recreated, so onDestroyView must tell
     * it to let go of its views.
     */
    private val viewHolder = AdvertisementFragmentViewHolder(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAdvertisingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
        viewHolder.onViewCreated(binding)

        viewModel.campaigns.observe(viewLifecycleOwner) {
            // A null campaign list is shown as empty.
            viewHolder.onData(it.campaigns.orEmpty())
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState.collect {
                // This only keeps a running spinner on and never starts one. It stays on for
                // Loading if it was already refreshing, and any other state turns it off.
                binding.swipeRefresh.isRefreshing = it == TargetingState.Loading && binding.swipeRefresh.isRefreshing
                if (it is TargetingState.Error) binding.root.showError(it.exception)
            }
        }

        // Loads the first page and, while the screen shows, reloads after each campaign payment.
        viewLifecycleOwner.lifecycleScope.launch {
            // The block is cancelled when the view falls below STARTED and runs anew each time the
            // view is started again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.observePaymentsWhileVisible()
            }
        }
    }

    override fun onClick(id: String) {
        startActivity(StatisticsActivity.newInstance(requireContext(), id))
    }

    override fun onRefresh() {
        // Pagination state is reset before the first page is asked for again, with no cursor.
        viewHolder.resetPagination()
        viewModel.fetchCampaigns()
    }

    override fun onPagination(cursor: String?) {
        viewModel.fetchCampaigns(cursor)
    }

    override fun payment(id: String, price: String) {
        PaymentBottomSheet.create(
            badge = null,
            title = getString(R.string.promotion_header),
            desc = getString(R.string.idn, id),
            price = price,
            imagePath = null,
            paymentType = PaymentViewModel.PaymentType.Target(id),
        ).show(childFragmentManager, "BOTTOM")
    }

    override fun onDestroyView() {
        viewHolder.onDestroy()
        _binding = null
        super.onDestroyView()
    }
}
