/*
 * A Fragment that serves as the form for creating a new audience or editing the selected one, from
 * a title plus chosen countries and regions. onViewCreated hands the binding to the view holder,
 * asks the view model for locations and collects two flows: the locations feed the holder, and the
 * UI state drives the progress dialog, error display and navigation after success. Changes to the
 * selection LiveData and to the title text each call updateCreateButtonState, which relabels and
 * rebinds the button and recomputes whether it is enabled.
 */
package org.elvefen.targeting.view

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import org.elvefen.request.models.Audience
import org.elvefen.request.models.CreateAudience
import org.elvefen.showError
import org.elvefen.targeting.view.fragmentViewHolders.NewAudienceFragmentViewHolder
import org.elvefen.targeting.viewModel.NewAudienceFragmentViewModel
import org.elvefen.targeting.viewModel.TargetingState
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentNewAudienceBinding
import org.thoughtcrime.securesms.util.navigation.safeNavigate
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog

private val TAG = NewAudienceFragment::class.java.toString()

class NewAudienceFragment : Fragment(), KoinComponent {

    private var _binding: FragmentNewAudienceBinding? = null

    // Resolved from Koin at construction, and the same instance goes to the view holder, so the
    // holder and this fragment read and write one set of selections.
    private val viewModel: NewAudienceFragmentViewModel = get()
    val viewHolder = NewAudienceFragmentViewHolder(viewModel)

    // False when there are no arguments or no "edit" key.
    private val isEdit by lazy {
        this.arguments?.getBoolean("edit") ?: false
    }

    // Nullable Boolean: null when the fragment has no arguments, and only true leads to the
    // select-audience screen after success.
    val new by lazy {
        this.arguments?.getBoolean("new", false)
    }

    // Throws if read before onCreateView or after onDestroy has cleared _binding.
    val binding get() = _binding!!
    var loading: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentNewAudienceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The holder gets the binding before locations are fetched, so setData has views to fill.
        viewHolder.onCreateView(binding)
        binding.toolbar.toolbar.apply {
            title = binding.root.context.getString(R.string.new_audience)
            setNavigationOnClickListener { findNavController().popBackStack() }
        }
        viewModel.fetchLocations()
        lifecycleScope.launch {
            viewModel.locations.collect {
                // A null state or null country list is skipped, leaving the holder's data
                // unchanged.
                it?.countries?.let { data -> viewHolder.setData(data) }
            }
        }
        // collect loading and errors
        lifecycleScope.launch {
            viewModel.uiState.collect {
                when (it) {
                    TargetingState.Loading -> {
                        loading?.dismiss()
                        // The previous dialog is dismissed first so a repeated Loading state
                        // leaves only one dialog showing; the cast throws if the fragment has no
                        // context.
                        loading = SimpleProgressDialog.show(context as Context)
                    }
                    is TargetingState.Error -> {
                        loading?.dismiss()
                        binding.root.showError(it.exception, true)
                    }
                    TargetingState.Idle -> {
                        // Do nothing
                    }
                    TargetingState.GetLocations -> {
                        loading?.dismiss()
                    }
                    TargetingState.Success -> {
                        loading?.dismiss()
                        loading = null
                        // Compared with true because new is nullable, so null takes the
                        // popBackStack branch.
                        if (new == true) {
                            findNavController().safeNavigate(R.id.action_new_audience_fragment_to_select_audience_fragment)
                        } else {
                            findNavController().popBackStack()
                        }
                    }
                }
            }
        }
        // Bound to the view lifecycle so the observers stop when the view is destroyed.
        viewModel.selectedRegions.observe(viewLifecycleOwner) {
            updateCreateButtonState()
        }

        viewModel.selectedCountries.observe(viewLifecycleOwner) {
            updateCreateButtonState()
        }

        binding.titleEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateCreateButtonState()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun updateCreateButtonState() {
        // Declared var because edit mode replaces both values with the stored audience's codes.
        var hasRegions = !viewModel.selectedRegions.value.isNullOrEmpty()
        var hasCountries = !viewModel.selectedCountries.value.isNullOrEmpty()
        val hasTitle = !binding.titleEditText.text.isNullOrEmpty()

        // In edit mode, enabling depends on the stored audience rather than the live selections:
        // an audience with regionCodes ["A"] and countryCodes null counts as having regions even
        // when nothing is selected. onEdit runs again on every call, including each keystroke.
        if (isEdit) {
            binding.createButton.text = context?.getString(R.string.save)
            val audience = viewModel.getSelectedAudience()
            hasRegions = !audience.regionCodes.isNullOrEmpty()
            hasCountries = !audience.countryCodes.isNullOrEmpty()

            // A missing code list of the selected audience is passed on as an empty list.
            viewHolder.onEdit(
                audience.regionCodes.orEmpty(),
                audience.countryCodes.orEmpty()
            )

            // The listener is replaced on every update, and a click sends the current selections
            // with the original id; an empty selection list is sent as null.
            binding.createButton.setOnClickListener {
                val title = binding.titleEditText.text.toString()
                val countries = viewModel.selectedCountries.value?.takeIf { list -> list.isNotEmpty() }
                val regions = viewModel.selectedRegions.value?.takeIf { list -> list.isNotEmpty() }

                viewModel.editAudience(
                    Audience(
                        id = audience.id,
                        title = title,
                        countryCodes = countries,
                        regionCodes = regions
                    )
                )
            }
        } else {
            binding.createButton.text = context?.getString(R.string.create)
            binding.createButton.setOnClickListener {
                val title = binding.titleEditText.text.toString()
                val countries = viewModel.selectedCountries.value?.takeIf { list -> list.isNotEmpty() }
                val regions = viewModel.selectedRegions.value?.takeIf { list -> list.isNotEmpty() }

                viewModel.createAudience(
                    CreateAudience(
                        title = title,
                        countryCodes = countries,
                        regionCodes = regions
                    )
                )
            }
        }

        // Needs a non-empty title and at least one region or country: title "A", no regions, one
        // country gives true; an empty title gives false.
        binding.createButton.isEnabled = hasTitle && (hasRegions || hasCountries)
        binding.createButton.isClickable = hasTitle && (hasRegions || hasCountries)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the references so the binding getter throws after destruction.
        loading = null
        _binding = null
    }
}
