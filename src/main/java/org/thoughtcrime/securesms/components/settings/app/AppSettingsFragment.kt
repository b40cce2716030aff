/*
 * Lists the main screen's settings as one card of six click rows plus a separate log-out card.
 * Five rows start activities of their own through intents built from the fragment's context. One
 * row navigates inside this graph to the business account settings.
 */
package org.thoughtcrime.securesms.components.settings.app

import androidx.navigation.fragment.findNavController
import org.elvefen.authsettings.AuthMethodsSettingsActivity
import org.elvefen.billing.view.activities.BuyPremiumActivity
import org.elvefen.logOutWithConfirm
import org.elvefen.profile.view.activities.PostHiddenUsersActivity
import org.elvefen.stories_v2.settings.StoriesSettingsActivity
import org.elvefen.transfer.domain.TransferRole
import org.elvefen.transfer.ui.TransferV2Activity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.components.settings.DSLSettingsFragment
import org.thoughtcrime.securesms.components.settings.DSLSettingsText
import org.thoughtcrime.securesms.components.settings.configure
import org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter

/**
 * The settings page opened from the main screen (stands in for the missing host class): the
 * entries that the social layer's screens expect from the host's settings. The business account
 * settings are the next destination of this graph; the others are activities of their own.
 */
class AppSettingsFragment : DSLSettingsFragment(R.string.AppSettingsFragment__settings) {

  override fun bindAdapter(adapter: MappingAdapter) {
    val context = requireContext()
    adapter.submitList(configure {
      // clickFirstPref opens the card and clickLastPref closes it, and the rows between are
      // MIDDLE. A row added inside the card must use clickPref to keep the card's corners.
      clickFirstPref(title = DSLSettingsText.from(R.string.auth_methods_title)) {
        startActivity(AuthMethodsSettingsActivity.newIntent(context))
      }
      clickPref(title = DSLSettingsText.from(R.string.AppSettingsFragment__transfer_account)) {
        startActivity(TransferV2Activity.newIntent(context, TransferRole.OLD_DEVICE))
      }
      clickPref(title = DSLSettingsText.from(R.string.AppSettingsFragment__blocked_users)) {
        startActivity(PostHiddenUsersActivity.newIntent(context))
      }
      clickPref(title = DSLSettingsText.from(R.string.preferences__stories)) {
        startActivity(StoriesSettingsActivity.newIntent(context))
      }
      clickPref(title = DSLSettingsText.from(R.string.link_business_account_settings_toolbar)) {
        // Navigates within this fragment's graph, so the toolbar's back arrow on the business
        // screen pops back to this list.
        findNavController().navigate(R.id.business_settings)
      }
      clickLastPref(title = DSLSettingsText.from(R.string.premium)) {
        startActivity(BuyPremiumActivity.newIntent(context, 1, prefs = true, purchaseType = BuyPremiumActivity.SETTINGS))
      }
      // Separates the log-out row, which forms a card of its own.
      dividerPref()
      clickSinglePref(title = DSLSettingsText.from(R.string.preferences__log_out)) {
        // Called on the host activity; what follows the confirmation is left to logOutWithConfirm.
        requireActivity().logOutWithConfirm()
      }
    }.toMappingModelList())
  }
}
