/*
 * Shows the chosen targeting details, audience and budget for a post, then asks the view model to
 * create a campaign from them. onViewCreated fills the view holder from the view model's
 * selections and starts collecting uiState for the fragment's lifetime. A Loading state opens a
 * single progress dialog, and Error closes it and shows the exception. Success shows a snackbar,
 * records status 2 for the post in the shared ContentStateStore and finishes the host activity.
 * The create button builds the request that starts this cycle.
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
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.request.models.CreateCampaign
import org.elvefen.request.models.TargetStatus
import org.elvefen.showError
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.targeting.view.fragmentViewHolders.ResultFragmentViewHolder
import org.elvefen.targeting.viewModel.ResultFragmentViewModel
import org.elvefen.targeting.viewModel.TargetingState
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentResultBinding
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog

class ResultFragment : Fragment() , KoinComponent {
    private var _binding: FragmentResultBinding? = null

    /**
     * Throws if read before onCreateView sets _binding or after onDestroy clears it.
     */
    private val binding get() = _binding!!

    /**
     * Resolved through Koin when the fragment is constructed, so it is ready before any lifecycle
     * callback.
     */
    val viewModel: ResultFragmentViewModel = get()

    /**
     * Holds at most one progress dialog at a time, so repeated Loading emissions never stack
     * dialogs.
     */
    internal var loading: AlertDialog? = null


    private val viewHolder = ResultFragmentViewHolder()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentResultBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewHolder.onViewCreated(binding, viewModel.targetingDetails(), viewModel.selectedAudience(), viewModel.selectedBudget())

        binding.toolbar.toolbar.apply {
            setTitle(getString(R.string.result))
            setNavigationOnClickListener {
                findNavController().popBackStack()
            }
        }

        lifecycleScope.launch {
            // Runs on lifecycleScope, so collection stops when the fragment is destroyed.
            viewModel.uiState.collect{
                when(it){
                    is TargetingState.Error -> {
                        loading?.dismiss()
                        loading = null
                        // The dialog is dismissed and cleared first, so a later Loading state can
                        // open a fresh one.
                        binding.root.showError(it.exception, true)
                    }
                    is TargetingState.GetLocations -> {

                    }
                    is TargetingState.Loading -> {
                        if (loading == null) {
                            loading = SimpleProgressDialog.show(context as Context)
                        }
                    }
                    is TargetingState.Idle -> {

                    }
                    is TargetingState.Success -> {
                        loading?.dismiss()
                        Snackbar.make(requireView(), requireContext().getString(R.string.status_success), Snackbar.LENGTH_SHORT).show()
                        // A null postId is stored under 0L, the same key the create request falls
                        // back to.
                        stateStore.setTargetStatus(viewModel.targetingDetails().postId ?: 0L, null, TargetStatus(status = 2))
                        // Closes the whole host activity rather than popping back to the previous
                        // screen.
                        requireActivity().finish()
                    }
                }
            }
        }
        binding.createButton.setOnClickListener {
            // Missing postId, audience id or type are sent as 0, and an empty url is sent as null.
            viewModel.createCampaign(
                CreateCampaign(
                    postId = viewModel.targetingDetails().postId ?: 0L,
                    audienceId = viewModel.selectedAudience().id ?: 0,
                    budget = viewModel.selectedBudget().money.toInt(),
                    duration = viewModel.selectedBudget().days.toInt(),
                    type = viewModel.targetingDetails().type ?: 0,
                    viewModel.url().ifEmpty { null }
                )
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared here so that binding cannot be used after the fragment is destroyed.
        _binding = null
    }

    val stateStore: ContentStateStore = get()
}

/**
 * Class.toString prefixes "class ", giving "class
 * org.elvefen.targeting.view.ResultFragment".
 */
private val TAG = ResultFragment::class.java.toString()
