/*
 * Shows the business account settings as a list of clickable entries that open the category,
 * social contacts, contacts, address, work time and business preferences screens. The profile view
 * model comes from Koin when the fragment is built and supplies the category title: each profile
 * emission stores the category name and rebuilds the whole list. The business view model is taken
 * from the hosting AppSettingsActivity, is asked for the account info, and its save state opens
 * and closes a progress dialog. Both observed LiveData values are set back to null after handling,
 * so each state or error is acted on once.
 */
package org.elvefen.business.views

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.elvefen.business.viewmodels.BusinessViewModel
import org.elvefen.business.viewmodels.SaveState
import org.elvefen.profile.viewmodel.MyProfileViewModel
import org.elvefen.request.models.ErrorData
import org.elvefen.showError
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.DSLConfiguration
import org.thoughtcrime.securesms.components.settings.DSLSettingsFragment
import org.thoughtcrime.securesms.components.settings.DSLSettingsIcon
import org.thoughtcrime.securesms.components.settings.DSLSettingsText
import org.thoughtcrime.securesms.components.settings.app.AppSettingsActivity
import org.thoughtcrime.securesms.components.settings.configure
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter
import org.thoughtcrime.securesms.util.navigation.SafeNavigation
import org.thoughtcrime.securesms.util.views.SimpleProgressDialog

class BusinessAccountSettingsFragment :
    DSLSettingsFragment(R.string.link_business_account_settings_toolbar), KoinComponent {

    /**
     * Assigned in onViewCreated from the host activity; reading it earlier throws, and the cast
     * fails if the host is not an AppSettingsActivity.
     */
    private lateinit var businessViewModel: BusinessViewModel
    private val viewModel: MyProfileViewModel = get()
    /**
     * Holds the dialog shown for the latest SaveState.Loading; while it is null, the dismiss calls
     * do nothing.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Stays null until the preferences entry is clicked, then is true and is sent as the "prefs"
     * navigation argument.
     */
    private var prefs: Boolean? = null

    /**
     * Business category name from the latest profile emission; when it is null, the first entry
     * shows the choose-category text instead.
     */
    private var categoryName:String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        businessViewModel = (requireActivity() as AppSettingsActivity).viewModel
        businessViewModel.getSelfBusinessAccountInfo()
        businessViewModel.saveState.observe(viewLifecycleOwner) {
            when (it) {
                // Error and Loaded close the dialog, while Done and null fall to the else branch
                // and leave any open dialog as it is.
                SaveState.Error, SaveState.Loaded -> loadingDialog?.dismiss()
                SaveState.Loading -> loadingDialog = SimpleProgressDialog.show(requireContext())
                else -> {}
            }
            // Clearing the value stops a re-attached observer from replaying the state, because
            // LiveData hands new observers its last value; the null that follows fails this check,
            // so it does not loop.
            if (it != null) businessViewModel.saveState.postValue(null)
        }

        viewModel.error.observe(viewLifecycleOwner){
            if (it != null){
                // The message is always the category selection error, whatever the error value
                // holds.
                requireView().showError(
                    ErrorData(
                        getString(R.string.business_category_selection_error), null)
                )
                // Reset so the same error is not shown again when the view is recreated and
                // observing resumes.
                viewModel.error.postValue(null)
            }
        }

    }

    override fun bindAdapter(adapter: MappingAdapter) {
            // Every profile emission rebuilds and resubmits the full list, which is how a changed
            // category name reaches the first entry.
            viewModel.myProfileData.observe(viewLifecycleOwner) {
                categoryName = it.businessCategory?.name
                adapter.submitList(getConfiguration().toMappingModelList())
            }
            // The load is requested after observing starts, so its result arrives through the
            // observer above.
            viewModel.loadProfileV1(false)
    }



    /**
     * Builds the entries from current field values only, so a call made before profile data
     * arrives gives the default category title.
     */
    fun getConfiguration(): DSLConfiguration {
        return configure {
            clickSinglePref(
                title = DSLSettingsText.from(categoryName?:ContextCompat.getString(requireContext(),R.string.choose_category)),
                icon = DSLSettingsIcon.from(R.drawable.kwadrat_1),
                endIcon = DSLSettingsIcon.from(R.drawable.ic_fluent_chevron_right_20_filled, R.color.signal_colorSurfaceVariant_32_no_alpha),
                onClick = {
                    SafeNavigation.safeNavigate(findNavController(),
                        R.id.open_select_category) //открыть Изменить категорию
                }
            )

            // The two dividers split the list into three groups: category alone, the four detail
            // entries, and preferences alone.
            dividerPref()

            clickFirstPref(
                title = DSLSettingsText.from(ContextCompat.getString(requireContext(),R.string.social_contacts)),
                icon = DSLSettingsIcon.from(R.drawable.ic_fluent_mention_24_regular),
                endIcon = DSLSettingsIcon.from(R.drawable.ic_fluent_chevron_right_20_filled, R.color.signal_colorSurfaceVariant_32_no_alpha),
                onClick = {
                    SafeNavigation.safeNavigate(findNavController(),
                        R.id.action_business_settings_to_social_contacts) //открыть социальные контакты
                }
            )

            clickPref(
                title = DSLSettingsText.from(getString(R.string.contacts)),
                icon = DSLSettingsIcon.from(R.drawable.ic_fluent_call_24_regular),
                endIcon = DSLSettingsIcon.from(R.drawable.ic_fluent_chevron_right_20_filled, R.color.signal_colorSurfaceVariant_32_no_alpha),
                onClick = {
                    SafeNavigation.safeNavigate(findNavController(),
                        R.id.action_business_settings_to_contacts) //открыть Контакты
                }
            )

            clickPref(
                title = DSLSettingsText.from(getString(R.string.address)),
                icon = DSLSettingsIcon.from(R.drawable.ic_fluent_building_24_regular),
                endIcon = DSLSettingsIcon.from(R.drawable.ic_fluent_chevron_right_20_filled, R.color.signal_colorSurfaceVariant_32_no_alpha),
                onClick = {
                    SafeNavigation.safeNavigate(findNavController(),
                        R.id.action_business_settings_to_address) //открыть Адрес
                }
            )


            clickLastPref(
                title = DSLSettingsText.from(getString(R.string.work_time_settings)),
                icon = DSLSettingsIcon.from(R.drawable.ic_fluent_timer_24_selector),
                endIcon = DSLSettingsIcon.from(R.drawable.ic_fluent_chevron_right_20_filled, R.color.signal_colorSurfaceVariant_32_no_alpha),
                onClick = {
                    SafeNavigation.safeNavigate(findNavController(),
                        R.id.action_business_settings_to_work_time_settings) //открыть Настройка времени работы
                }
            )

            dividerPref()

            clickSinglePref(
                title = DSLSettingsText.from(ContextCompat.getString(requireContext(),R.string.link_business_preferences)),
                icon = DSLSettingsIcon.from(R.drawable.ic_fluent_info_24_regular),
                endIcon = DSLSettingsIcon.from(R.drawable.ic_fluent_chevron_right_20_filled, R.color.signal_colorSurfaceVariant_32_no_alpha),
                onClick = {
                    prefs = true
                    SafeNavigation.safeNavigate(findNavController(),
                        R.id.action_business_settings_to_business_activity,bundleOf(
                            "prefs" to prefs
                        ))
                }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
