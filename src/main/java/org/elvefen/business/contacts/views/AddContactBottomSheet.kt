/*
 * Shows a bottom sheet that hosts its own navigation graph, which opens at the add_number
 * destination. The sheet takes the BusinessViewModel from its host activity, so it must be shown
 * from an AppSettingsActivity or the cast fails. After inflation it resizes its root with
 * getHeightForBottomSheet(0.3F), then builds the graph in code and hands it to the child
 * NavController. When the sheet is destroyed it drops the binding and clears the view model's
 * number value.
 */
package org.elvefen.business.contacts.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.getHeightForBottomSheet
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.FixedRoundedCornerBottomSheetDialogFragment
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.databinding.LayoutAddContactBottomSheetBinding

class AddContactBottomSheet : FixedRoundedCornerBottomSheetDialogFragment() {

    companion object {
        fun create(): BottomSheetDialogFragment {
            return AddContactBottomSheet()
        }
    }

    // View binding
    private var _binding: LayoutAddContactBottomSheetBinding? = null
    /**
     * Valid only from onCreateView until onDestroy sets the backing field to null; any access
     * outside that window throws.
     */
    private val binding get() = _binding!!

    // Navigation
    private lateinit var navController: NavController

    private lateinit var viewModel: BusinessViewModel

    // Override the get peek height percentage
    override val peekHeightPercentage: Float = 1.0F

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LayoutAddContactBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same view model instance is shared with the fragment that opened the sheet, so
        // changes made inside the sheet reach that fragment.
        viewModel = (requireActivity() as AppSettingsActivity).viewModel

        // The layout params are read, changed and assigned back, so the new height takes effect on
        // the root view.
        val layoutParams = binding.root.layoutParams
        layoutParams.height = requireActivity().getHeightForBottomSheet(0.3F)
        binding.root.layoutParams = layoutParams

        // The cast assumes the container holds a NavHostFragment and throws if the fragment is
        // missing or of another type.
        val navHostFragment =
            childFragmentManager.findFragmentById(binding.navHostFragmentContainer.id) as NavHostFragment
        navController = navHostFragment.navController
        // Set up the navigation graph programmatically
        val navInflater = navController.navInflater
        // The start destination is set before setGraph, so navigation begins at add_number rather
        // than the graph's declared start.
        val navGraph = navInflater.inflate(R.navigation.add_contacts_navigation)
        // Set the start destination dynamically
        navGraph.setStartDestination(R.id.add_number)
        // Set the nav graph to the nav controller
        navController.setGraph(navGraph, null)

    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
        // Resets the number held by the shared view model, so a value set while this sheet was
        // open does not remain after it closes.
        viewModel.number.value = null
    }
}
