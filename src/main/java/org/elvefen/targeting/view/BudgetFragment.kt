/*
 * Shows a budget selection screen. When the view is created it asks the view model to fetch budget
 * configurations, passes each emitted response to the view holder, and mirrors the view model's UI
 * state with a progress dialog and error display. Pressing the create button copies the view
 * holder's current selection into a SelectedBudget, gives it to the view model, then navigates to
 * the result screen. The dialog and binding are released when the view is destroyed.
 */
package org.elvefen.targeting.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.showError
import org.elvefen.targeting.data.SelectedBudget
import org.elvefen.targeting.view.fragmentViewHolders.BudgetFragmentViewHolder
import org.elvefen.targeting.viewModel.BudgetFragmentViewModel
import org.elvefen.targeting.viewModel.TargetingState
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentSelectBudgetBinding
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog

class BudgetFragment : Fragment(), KoinComponent {

    /**
     * Resolved from Koin when the fragment is constructed, before any view exists.
     */
    private val viewModel: BudgetFragmentViewModel = get()

    internal val viewHolder = BudgetFragmentViewHolder()

    private var _binding: FragmentSelectBudgetBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws because
     * _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Holds the one progress dialog so that a later state can dismiss the same instance; null
     * means none is shown.
     */
    internal var loading: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentSelectBudgetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.toolbar.title = getString(R.string.budget)
        binding.toolbar.toolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        viewModel.fetchBudgetConfigs()

        // Both collectors run in the view lifecycle scope, so they are cancelled with the view and
        // do not read binding after onDestroyView sets it to null.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.budgetConfigs.collect { response ->
                viewHolder.onData(binding, response)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Error, GetLocations and Success all close the dialog, and only Error also shows the
            // exception; Idle changes nothing.
            viewModel.uiState.collect { state ->
                when (state) {
                    is TargetingState.Error -> {
                        loading?.dismiss()
                        loading = null
                        binding.root.showError(state.exception, true)
                    }
                    TargetingState.GetLocations -> {
                        loading?.dismiss()
                        loading = null
                    }
                    TargetingState.Idle -> {}
                    TargetingState.Loading -> {
                        // A dialog is created only while none is held, and dismissing clears the
                        // field.
                        if (loading == null) {
                            loading = SimpleProgressDialog.show(context as Context)
                        }
                    }
                    TargetingState.Success -> {
                        loading?.dismiss()
                        loading = null
                    }
                }
            }
        }
        with(binding) {
            createButton.setOnClickListener {
                // The four values are copied one by one into a new SelectedBudget, which is passed
                // to the view model before navigation leaves this screen.
                val selection = viewHolder.selectedBudget()
                viewModel.setSelectedBudget(
                    SelectedBudget(
                        selection.money,
                        selection.days,
                        selection.total,
                        selection.people
                    )
                )
                findNavController().navigate(R.id.action_budget_fragment_to_result_fragment)
            }
        }
    }

    override fun onDestroyView() {
        // Dismissed here so the dialog does not outlive the view it was shown over.
        loading?.dismiss()
        loading = null
        _binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }

}
