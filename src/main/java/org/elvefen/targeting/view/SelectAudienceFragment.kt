/*
 * Lets the user pick, edit, delete or create targeting audiences, with a limit of 10 per list.
 * Audience pages arrive from the view model's `audiences` flow and are passed to the view holder,
 * and `uiState` drives a single progress dialog. The view holder calls back through
 * `AudienceInterface`: scrolling loads the next page, delete removes a row, edit opens the
 * audience form, and picking a row saves it and enables Continue. Each change to the list
 * recomputes the "size/10" counter and whether the create button works.
 */
package org.elvefen.targeting.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.showError
import org.elvefen.request.models.Audience
import org.elvefen.targeting.data.SelectedAudience
import org.elvefen.targeting.view.fragmentViewHolders.SelectAudienceFragmentViewHolder
import org.elvefen.targeting.view.holders.AudienceInterface
import org.elvefen.targeting.viewModel.SelectAudienceFragmentViewModel
import org.elvefen.targeting.viewModel.TargetingState
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentSelectAudienceBinding
import org.thoughtcrime.securesms.util.navigation.SafeNavigation
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog

private val TAG: String = SelectAudienceFragment::class.java.toString()
class SelectAudienceFragment: Fragment(), AudienceInterface, KoinComponent {
    private var _binding: FragmentSelectAudienceBinding? = null
    // Valid only between onCreateView and onDestroyView; reading it outside that window throws.
    private val binding get() = _binding!!

    private val viewModel: SelectAudienceFragmentViewModel = get()

    // Created once per fragment with this fragment as its callback target, and rebound to each new
    // view in onViewCreated.
    private var viewHolder: SelectAudienceFragmentViewHolder = SelectAudienceFragmentViewHolder(this)

    // A non-null value means a progress dialog has been shown and not yet released, so Loading
    // does not stack a second one.
    private var loading: AlertDialog? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSelectAudienceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewHolder.onViewCreated(binding)

        val toolBar = binding.toolbar.toolbar
        toolBar.title = binding.root.context.getString(R.string.audience)
        toolBar.setNavigationOnClickListener {
            findNavController().popBackStack(R.id.targeting_fragment, false)
        }

        viewModel.fetchSelectedAudiences()

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, false) {
            findNavController().popBackStack(R.id.targeting_fragment, false)
        }
        // Both collectors are tied to the view lifecycle, so they stop when the view is destroyed
        // and `binding` is cleared.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.audiences.collect{
                // Null emissions are skipped; the counter is taken from the holder's item count
                // after it has taken in the page.
                if (it != null) {
                    it.audiences?.let { response -> viewHolder.onData(response) }
                    createAuidenceButtonState(binding, viewHolder.itemSize)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState.collect{
                when(it){
                    is TargetingState.Error -> {
                        loading?.dismiss()
                        loading = null
                        view.showError(it.exception)
                    }
                    // GetLocations and Idle dismiss the dialog but keep the reference, so a later
                    // Loading will not show a new dialog.
                    TargetingState.GetLocations -> {
                        loading?.dismiss()
                    }
                    TargetingState.Idle -> loading?.dismiss()
                    TargetingState.Loading ->{
                        if (loading == null){
                            // The cast throws if the fragment is no longer attached.
                            loading = SimpleProgressDialog.show(context as Context)
                        }

                    }
                    TargetingState.Success -> {
                        loading?.dismiss()
                        // Success and Error clear the reference, which lets the next Loading show a
                        // fresh dialog.
                        loading = null
                    }
                }
            }
        }

        binding.createAudience.setOnClickListener {
            SafeNavigation.safeNavigate(findNavController(), R.id.action_select_audience_fragment_to_new_audience_fragment)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewHolder.onDestroyView()
        _binding = null
    }

    override fun editAudience(data: Audience) {
        // The edit path saves country and region codes as well as names, and passes "edit" = true
        // so the form opens on this audience.
        viewModel.saveSelectedAudience(SelectedAudience(data.id, data.title, data.countryNames, data.countryCodes, data.regionCodes, data.regionNames))
        findNavController().navigate(R.id.action_select_audience_fragment_to_new_audience_fragment, bundleOf("edit" to true))
    }

    override fun onPagination(cursor: String?) {
        // A null or empty cursor means there are no more pages, so no request is made.
        if (cursor.isNullOrEmpty()) return
        viewModel.fetchSelectedAudiences(cursor)
        // Called as soon as the fetch is requested, not when the page arrives.
        viewHolder.setLoadingFinished()
    }

    override fun delete(data: Audience, position: Int) {
        viewHolder.onDelete(data, position)
        // Throws if the audience has no id. The row has already been removed from the holder by
        // this point.
        viewModel.deleteAudience(data.id!!)
        createAuidenceButtonState(binding, viewHolder.itemSize)
    }

    override fun navigate(data: Audience) {
        binding.continueButton.isEnabled = true
        binding.continueButton.setOnClickListener {
            findNavController().navigate(R.id.action_select_audience_fragment_to_budget_fragment)
        }
        // Only id, title, country names and region names are saved here; the codes keep their
        // defaults.
        viewModel.saveSelectedAudience(SelectedAudience(data.id, data.title, data.countryNames, regionNames = data.regionNames))
    }
    // For example, size 10 or more disables creating and shows "10/10", while size 3 keeps it
    // enabled and shows "3/10".
    fun createAuidenceButtonState(binding: FragmentSelectAudienceBinding, size: Int) {
        if (size >= 10){
            binding.createAudience.isEnabled = false
            binding.createAudience.isClickable = false
        }else{
            binding.createAudience.isEnabled = true
            binding.createAudience.isClickable = true
        }
        binding.itemsSize.text = "$size/10"
    }

}
