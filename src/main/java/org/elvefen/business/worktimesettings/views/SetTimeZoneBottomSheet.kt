/*
 * A full-height bottom sheet that lists time zones, filters them as the user types, and on a tap
 * sends the chosen zone to the shared view model and closes. It borrows the view model from its
 * host activity and asks it to load time zones. The list is drawn from the view model's timeZones
 * data into a TimeZoneAdapter. Setup in onViewCreated runs in order, because the view model must
 * be assigned before the listeners and the observer use it. The view binding exists only between
 * onCreateView and onDestroyView.
 */
package org.elvefen.business.worktimesettings.views

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.elvefen.getHeightForBottomSheet
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.business.worktimesettings.adapters.TimeZoneAdapter
import org.elvefen.request.models.TimeZone
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.databinding.LayoutSetTimeZoneBottomSheetBinding

class SetTimeZoneBottomSheet : FixedRoundedCornerBottomSheetDialogFragment() {

    /**
     * Backing field for binding. It is null outside the view's lifetime, so the binding getter
     * throws if used there.
     */
    private var _binding: LayoutSetTimeZoneBottomSheetBinding? = null
    private lateinit var viewModel: BusinessViewModel
    override val peekHeightPercentage = 1f

    private val binding get() = _binding!!
    /**
     * One adapter per fragment instance. Clicks index into its filteredItems, not into the full
     * list it was given.
     */
    private var adapter = TimeZoneAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LayoutSetTimeZoneBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the host to be AppSettingsActivity; any other host throws
        // ClassCastException here.
        viewModel = (requireActivity() as AppSettingsActivity).viewModel
        // Loading is requested before the observer is attached. The observer receives the latest
        // value when it attaches, so a fast result is not lost.
        viewModel.loadTimeZones()
        setupUi()
        setupAdapter()
        observeViewModel()
    }

    private fun observeViewModel() {
        // Tied to viewLifecycleOwner, so updates stop once the view is destroyed. A null model or
        // null timezones leaves the list unchanged.
        viewModel.timeZones.observe(this.viewLifecycleOwner) { model ->
            model?.timezones?.let {
                adapter.updateItems(it)
            }
        }
    }

    private fun setupUi() {
        binding.root.layoutParams = binding.root.layoutParams.apply {
            height = requireActivity().getHeightForBottomSheet(1f)
        }
        binding.search.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                // Filtering runs after every edit and uses the full current text of the search
                // field.
                adapter.filter(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Positions refer to the filtered list, so a tap after searching picks the zone shown at
        // that row.
        binding.recycler.setOnItemClickListener { view, position ->
            viewModel.setTimezone(adapter.filteredItems[position].name.toString())
            viewModel.updateTimeZone(
                TimeZone(
                    name = adapter.filteredItems[position].name.toString(),
                    offset = adapter.filteredItems[position].offset.toString()
                )
            )
            // The sheet closes right away; the result of the update request is not awaited here.
            dismiss()
        }
    }

    private fun setupAdapter() {
        binding.recycler.adapter = adapter
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())

        val dividerItemDecoration = DividerItemDecoration(
            binding.recycler.context,
            LinearLayoutManager.VERTICAL
        )
        val divider: Drawable? = AppCompatResources.getDrawable(
            requireContext(), R.drawable.preference_divider
        )
        // If the drawable cannot be loaded, the decoration keeps its default divider.
        if (divider != null) {
            dividerItemDecoration.setDrawable(divider)
        }
        binding.recycler.addItemDecoration(dividerItemDecoration)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment does not keep a reference to the destroyed view hierarchy.
        _binding = null
    }

    companion object {
        /**
         * Factory that returns a fresh instance; the sheet takes no arguments.
         */
        fun create(): BottomSheetDialogFragment = SetTimeZoneBottomSheet()
    }
}
