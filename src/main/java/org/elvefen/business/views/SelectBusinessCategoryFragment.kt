/*
 * Shows a list of business categories, marks the one stored in the user's profile, and saves a new
 * choice back to the profile. onViewCreated wires the toolbar, the list, the LiveData observers
 * and the done button, then asks BusinessViewModel to load the categories, which arrive through
 * its categories observer. A tap on a row sets the selected category in the view model. Its
 * observer then highlights the row and enables done only when the pick differs from the profile's
 * category. Done saves through the view model. On success it copies the choice into the profile
 * data and returns to the previous screen.
 */
package org.elvefen.business.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.showError
import org.elvefen.business.adapter.BusinessCategoriesAdapter
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.request.models.BusinessCategory
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.FragmentBusinessSelectCategoryBinding
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog

class SelectBusinessCategoryFragment :
    Fragment(R.layout.fragment_business_select_category), KoinComponent {

    private var _binding: FragmentBusinessSelectCategoryBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!
    private val viewModel: BusinessViewModel = get()
    private val myProfileViewModel: MyProfileViewModel = get()
    private lateinit var adapter: BusinessCategoriesAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentBusinessSelectCategoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupRecyclerView must run before setupObservers and setupDoneButton, since their
        // callbacks read the lateinit adapter.
        setupToolbar()
        setupRecyclerView()
        setupObservers()
        setupDoneButton()

        // Requested last, so the observers are already attached when the loaded categories are
        // posted.
        viewModel.getBusinessCategories()
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }
    }

    private fun setupRecyclerView() {
        adapter = BusinessCategoriesAdapter(viewModel)
        binding.items.adapter = adapter
        binding.items.layoutManager = LinearLayoutManager(requireContext())

        binding.items.setOnItemClickListener { _, i ->
            val item = adapter.categories[i]
            viewModel.setSelectedCategory(item)
        }
    }

    private fun setupObservers() {
        viewModel.categories.observe(viewLifecycleOwner) { response ->
            response?.categories?.let {
                adapter.setItems(it)
            }
        }

        myProfileViewModel.myProfileData.observe(viewLifecycleOwner) {myProfile ->
            myProfile?.businessCategory?.id?.toInt()?.let {
                adapter.setSelectedCategory(it)
            }
        }

        viewModel.error.observe(viewLifecycleOwner) { error ->
            error?.let {
                binding.root.showError(it)
                // Cleared after showing because LiveData redelivers its last value to new
                // observers, which would show the same error again when the view is recreated.
                viewModel.error.postValue(null)
            }
        }

        viewModel.selectedCategory.observe(viewLifecycleOwner) { item ->
            val profileCategoryId = myProfileViewModel.myProfileData.value?.businessCategory?.id
            // For example, if the profile already has the category being selected, done is
            // disabled and dimmed to half opacity.
            val isDisabled = item?.id == profileCategoryId
            binding.done.isEnabled = !isDisabled
            binding.done.alpha = if (isDisabled) 0.5f else 1f
            item?.let { adapter.setSelectedCategory(it.id) }
        }
    }

    private fun setupDoneButton() {
        binding.done.setOnClickListener {
            val progressDialog = SimpleProgressDialog.show(requireContext())
            viewModel.saveSelectedCategory { success, selectedCategory ->
                progressDialog.dismiss()
                if(success && selectedCategory!=null){
                    // The profile value is changed in place before updateMyProfile, and the screen
                    // closes only on success; on failure the dialog is dismissed and the user
                    // stays here.
                    myProfileViewModel.myProfileData.value?.businessCategory = BusinessCategory(selectedCategory.id, selectedCategory.name)
                    myProfileViewModel.updateMyProfile()
                    findNavController().popBackStack()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
