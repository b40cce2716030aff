package org.elvefen.targeting.view.fragmentViewHolders

import org.elvefen.targeting.data.SelectedAudience
import org.elvefen.targeting.data.SelectedBudget
import org.elvefen.targeting.data.TargetDetails
import org.thoughtcrime.securesms.databinding.FragmentResultBinding

/**
 * ViewHolder for the ResultFragment.
 * Binds the target, audience and budget data to the UI elements of the result screen.
 */
class ResultFragmentViewHolder {

    /**
     * Sets up the UI components and binds the data, including target details, audience, and financial information.
     *
     * @param binding The data binding object for the fragment's layout.
     * @param targetDetails The details of the target ad, including the target and its description.
     * @param audience The selected audience segment data.
     * @param budget The selected financial data, including budget and estimated reach.
     */
    fun onViewCreated(binding: FragmentResultBinding, targetDetails: TargetDetails, audience: SelectedAudience, budget: SelectedBudget) {
        binding.target.text = targetDetails.target
        binding.targetDescription.text = targetDetails.description
        binding.audienceTitle.text = audience.title

        // Join the names, treating empty strings as null.
        val countries = audience.countryNames?.joinToString()?.ifEmpty { null }
        val regions = audience.regionNames?.joinToString()?.ifEmpty { null }
        // listOfNotNull drops a missing or empty part, so the join has no stray separator.
        // Countries "A, B" with no regions gives "A, B". If both are absent, the result is "".
        val audienceDescription = listOfNotNull(countries, regions).joinToString()

        // An empty description hides the view instead of leaving a blank line on the result
        // screen.
        if (audienceDescription.isEmpty()) {
            binding.audienceDescription.visibility = android.view.View.GONE
        } else {
            binding.audienceDescription.visibility = android.view.View.VISIBLE
            binding.audienceDescription.text = audienceDescription
        }

        binding.adBudgetCount.text = budget.total
        binding.peopleCount.text = budget.people
    }
}
