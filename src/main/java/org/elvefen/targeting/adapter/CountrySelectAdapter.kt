/*
 * Shows countries as one flat RecyclerView list, with each expanded country followed by its
 * regions, and tracks which countries and regions are checked. Three maps keyed by country code
 * hold expansion, the country checkbox state and the checked region codes. updateItems rebuilds
 * the flat list from countries and the expansion map after each structural change. Checkbox
 * listeners update these maps and push the region map and country changes to the view model.
 * Calling onEdit before setData restores an earlier selection and stops setData's default
 * preselection.
 */
package org.elvefen.targeting.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.request.models.Country
import org.elvefen.request.models.Region
import org.elvefen.targeting.viewModel.NewAudienceFragmentViewModel
import org.thoughtcrime.securesms.databinding.LayoutBoostCountryParentBinding
import org.thoughtcrime.securesms.databinding.LayoutBoostCountyChildBinding

class CountrySelectAdapter(
    private val viewModel: NewAudienceFragmentViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val countries = mutableListOf<Country>()
    /**
     * Country and Region objects in display order; for example, country A expanded with regions r1
     * and r2, followed by collapsed B, gives [A, r1, r2, B].
     */
    private val items = mutableListOf<Any>()
    private val expandedStateMap = mutableMapOf<String, Boolean>()
    private val selectionStateMap = mutableMapOf<String, Boolean>()
    /**
     * Maps a country code to its checked region codes; this same map object is passed to the view
     * model on every change.
     */
    private val selectedRegions: MutableMap<String, MutableSet<String>> = mutableMapOf()
    /**
     * Set by onEdit; once true, setData no longer preselects a country.
     */
    private var edit = false

    companion object {
        private const val TYPE_PARENT = 0
        private const val TYPE_CHILD = 1
    }

    init {
        updateItems()
    }

    /**
     * Marks each given country checked and expanded and copies each region set into
     * selectedRegions; a null argument is skipped.
     */
    fun onEdit(countryCodes: Set<String>?, regions: Map<String, Set<String>>?) {
        edit = true
        if (countryCodes != null) {
            countryCodes.forEach { country ->
                selectionStateMap[country] = true
                expandedStateMap[country] = true
            }
        }
        if (regions != null) {
            regions.forEach {
                selectedRegions[it.key] = it.value.toMutableSet()
                // Countries in countryCodes were already expanded above, so this expands those
                // that only appear in the regions map.
                if (selectionStateMap[it.key] == null)
                    expandedStateMap[it.key] = true
            }
        }
        updateItems()
    }

    override fun getItemViewType(position: Int): Int {
        // updateItems adds only Country and Region objects, so the throw is not reached for
        // entries from that list.
        return when (items[position]) {
            is Country -> TYPE_PARENT
            is Region -> TYPE_CHILD
            else -> throw IllegalArgumentException("Unknown item type")
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_PARENT -> {
                val binding = LayoutBoostCountryParentBinding.inflate(inflater, parent, false)
                ParentViewHolder(binding)
            }

            TYPE_CHILD -> {
                val binding = LayoutBoostCountyChildBinding.inflate(inflater, parent, false)
                ChildViewHolder(binding)
            }

            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        when (holder) {
            is ParentViewHolder -> holder.bind(items[position] as Country, position)
            is ChildViewHolder -> holder.bind(items[position] as Region)
        }
    }

    override fun getItemCount(): Int = items.size

    fun setData(newCountries: List<Country>) {
        countries.clear()
        countries.addAll(newCountries)

        // In edit mode the restored selection is kept; otherwise the fixed code is preselected.
        if (!edit) preselectCountry("TM")

        updateItems()
    }

    private fun preselectCountry(code: String) {
        // Nothing happens if the code is absent or the country has no regions. Otherwise the
        // country is expanded, checked and sent to the view model, and all its region codes are
        // selected, with null codes dropped.
        countries.find { it.code == code }?.let { country ->
            country.regions?.let { regions ->
                if (regions.isNotEmpty()) {
                    expandedStateMap[code] = true
                    selectionStateMap[code] = true

                    viewModel.setCountry(code)

                    selectedRegions[code] = regions.mapNotNull { it.code }.toMutableSet()
                    viewModel.setRegionsMap(selectedRegions)
                }
            }
        }
    }

    private fun updateItems() {
        items.clear()
        countries.forEach { country ->
            items.add(country)
            // Regions are added only for expanded countries, so collapsing a country removes its
            // region rows.
            if (expandedStateMap[country.code] == true) {
                country.regions?.let { regions ->
                    items.addAll(regions)
                }
            }
        }
        // Rebinds every row, which also refreshes which row is last and has no divider.
        notifyDataSetChanged()
    }

    private fun toggleChildSelection(country: Country, isSelected: Boolean) {
        val countryCode = country.code.toString()
        val regions = country.regions

        // Checking a country selects all its region codes; unchecking it, or a country without
        // regions, removes its entry.
        if (isSelected && !regions.isNullOrEmpty()) {
            selectedRegions[countryCode] = regions.mapNotNull { it.code }.toMutableSet()
        } else {
            selectedRegions.remove(countryCode)
        }
        viewModel.setRegionsMap(selectedRegions)
        updateItems()
    }

    inner class ParentViewHolder(private val binding: LayoutBoostCountryParentBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(country: Country, position: Int) {
            val itemCount = this@CountrySelectAdapter.itemCount
            val countryCode = country.code.toString()
            val isExpanded = expandedStateMap[countryCode] ?: false
            val isSelected = selectionStateMap[countryCode] ?: false

            binding.arrowIcon.visibility = if (!country.regions.isNullOrEmpty()) View.VISIBLE else View.GONE
            binding.arrowIcon.rotation = if (isExpanded) 180f else 0f

            binding.parentCheckBox.text = country.name ?: "Unknown Country"
            // Detach the listener of a previously bound item before restoring the checked state
            binding.parentCheckBox.setOnCheckedChangeListener(null)
            binding.parentCheckBox.isChecked = isSelected

            binding.parentCheckBox.setOnCheckedChangeListener { _, isChecked ->
                selectionStateMap[countryCode] = isChecked
                // Expansion flips relative to the value captured when this row was bound, not the
                // current map value.
                expandedStateMap[countryCode] = !isExpanded
                toggleChildSelection(country, isChecked)

                if (isChecked)
                    viewModel.setCountry(countryCode)
                else
                    viewModel.removeCountry(countryCode)
            }

            // Tapping the row only toggles expansion and leaves every selection unchanged.
            binding.root.setOnClickListener {
                val currentState = expandedStateMap[countryCode] ?: false
                expandedStateMap[countryCode] = !currentState
                updateItems()
            }

            // Hides the divider under the final row; with four items, only position 3 has none.
            binding.divider.visibility = if (position == itemCount - 1) View.GONE else View.VISIBLE
        }
    }

    inner class ChildViewHolder(private val binding: LayoutBoostCountyChildBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(region: Region) {
            // The owning country is the first one whose region list contains this region. If none
            // matches, the row keeps the views from its previous binding.
            val country = countries.find { it.regions?.contains(region) == true } ?: return
            val isSelected = selectedRegions[country.code]?.contains(region.code) == true

            binding.childCheckBox.text = region.name ?: "Unknown Region"
            // Detach the listener of a previously bound item before restoring the checked state
            binding.childCheckBox.setOnCheckedChangeListener(null)
            binding.childCheckBox.isChecked = isSelected

            binding.childCheckBox.setOnCheckedChangeListener { _, isChecked ->
                region.code?.let { regionCode ->
                    val selected = selectedRegions.getOrPut(country.code.toString()) { mutableSetOf() }

                    if (isChecked) selected.add(regionCode)
                    else selected.remove(regionCode)

                    // When the last region is unchecked, the country's entry is dropped before the
                    // map is sent.
                    if (selected.isEmpty()) selectedRegions.remove(country.code)

                    viewModel.setRegionsMap(selectedRegions)
                }
            }
        }
    }
}
