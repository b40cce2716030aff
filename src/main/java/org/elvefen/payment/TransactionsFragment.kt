/*
 * Shows a list of transactions in a swipe-to-refresh RecyclerView, loaded through the
 * PaymentViewModel that Koin provides. On view creation it asks the view model to fetch, attaches
 * a TransactionsAdapter, and observes the transactions LiveData, handing each non-null list to the
 * adapter. A pull to refresh empties the adapter and fetches again, so new rows arrive only
 * through that same observer.
 */
package org.elvefen.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.payment.adapters.TransactionsAdapter
import org.elvefen.payment.viewmodels.PaymentViewModel
import org.thoughtcrime.securesms.databinding.FragmentTransactionsBinding

class TransactionsFragment : Fragment(), KoinComponent {
    private var _binding: FragmentTransactionsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws,
     * because _binding is null then.
     */
    private val binding get() = _binding!!
    private var adapter = TransactionsAdapter()
    var loading: AlertDialog? = null
    private val paymentViewModel: PaymentViewModel = get()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTransactionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fragment = this

        binding.toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        paymentViewModel.fetchTransactions()

        initAdapter()

        // The observer is bound to viewLifecycleOwner, so updates stop when the view is destroyed
        // and never reach a null binding.
        paymentViewModel.transactions.observe(viewLifecycleOwner) { it ->
            fragment.binding.swipeRefresh.isRefreshing = false
            it?.transactions?.let { transactions -> fragment.adapter.setData(transactions) }
        }
        binding.swipeRefresh.setOnRefreshListener {
            binding.swipeRefresh.isRefreshing = false
            paymentViewModel.fetchTransactions()
            val size: Int = adapter.items.size
            // The old rows are dropped at once and their count is reported as removed. The list
            // stays empty until the observer delivers the refetched data.
            adapter.items.clear()
            adapter.notifyItemRangeRemoved(0, size)
        }
    }

    private fun initAdapter() {
        binding.items.adapter = adapter
        binding.items.layoutManager = LinearLayoutManager(requireContext())
    }

    override fun onDestroyView() {
        // The adapter field outlives the view, so it is detached from the RecyclerView before the
        // binding is released.
        binding.items.adapter = null
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }
}
