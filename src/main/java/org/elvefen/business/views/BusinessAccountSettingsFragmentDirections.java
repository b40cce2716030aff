/*
 * Collects the navigation actions for the business account settings screen, in two groups. The
 * first group is the screen's own actions, each an ActionOnlyNavDirections built from an R.id
 * constant and carrying no arguments. The second group is the shared settings actions, each
 * forwarded to the method of the same name on AppSettingsDirections so it resolves as it does
 * there. No fields are held, so the methods do not depend on each other or on call order.
 */
package org.elvefen.business.views;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.thoughtcrime.securesms.AppSettingsDirections;
import org.thoughtcrime.securesms.R;

public class BusinessAccountSettingsFragmentDirections {
  /**
   * Private constructor; the class is used only through its static methods.
   */
  private BusinessAccountSettingsFragmentDirections() {
  }

  /**
   * Each action in this first group wraps just its R.id action id, so the destination receives an
   * empty arguments bundle and must get any data it needs some other way.
   */
  @NonNull
  public static NavDirections openSelectCategory() {
    return new ActionOnlyNavDirections(R.id.open_select_category);
  }

  @NonNull
  public static NavDirections actionBusinessSettingsToBusinessActivity() {
    return new ActionOnlyNavDirections(R.id.action_business_settings_to_business_activity);
  }

  @NonNull
  public static NavDirections actionBusinessSettingsToSocialContacts() {
    return new ActionOnlyNavDirections(R.id.action_business_settings_to_social_contacts);
  }

  @NonNull
  public static NavDirections actionBusinessSettingsToWorkTimeSettings() {
    return new ActionOnlyNavDirections(R.id.action_business_settings_to_work_time_settings);
  }

  @NonNull
  public static NavDirections actionBusinessSettingsToAddress() {
    return new ActionOnlyNavDirections(R.id.action_business_settings_to_address);
  }

  @NonNull
  public static NavDirections actionBusinessSettingsToContacts() {
    return new ActionOnlyNavDirections(R.id.action_business_settings_to_contacts);
  }

  /**
   * From here on, each method returns whatever AppSettingsDirections returns for the action of the
   * same name.
   */
  @NonNull
  public static NavDirections actionDirectToBackupsPreferenceFragment() {
    return AppSettingsDirections.actionDirectToBackupsPreferenceFragment();
  }

  /**
   * Keeps the concrete AppSettingsDirections type as the return type instead of NavDirections, so
   * its extra members remain reachable.
   */
  @NonNull
  public static AppSettingsDirections.ActionDirectToHelpFragment actionDirectToHelpFragment() {
    return AppSettingsDirections.actionDirectToHelpFragment();
  }

  @NonNull
  public static NavDirections actionDirectToEditProxyFragment() {
    return AppSettingsDirections.actionDirectToEditProxyFragment();
  }

  @NonNull
  public static NavDirections actionDirectToNotificationsSettingsFragment() {
    return AppSettingsDirections.actionDirectToNotificationsSettingsFragment();
  }

  @NonNull
  public static NavDirections actionDirectToChangeNumberFragment() {
    return AppSettingsDirections.actionDirectToChangeNumberFragment();
  }

  @NonNull
  public static NavDirections actionDirectToSubscriptions() {
    return AppSettingsDirections.actionDirectToSubscriptions();
  }

  @NonNull
  public static NavDirections actionDirectToManageDonations() {
    return AppSettingsDirections.actionDirectToManageDonations();
  }

  @NonNull
  public static NavDirections actionDirectToNotificationProfiles() {
    return AppSettingsDirections.actionDirectToNotificationProfiles();
  }

  /**
   * Also keeps the narrower AppSettingsDirections return type.
   */
  @NonNull
  public static AppSettingsDirections.ActionDirectToCreateNotificationProfiles actionDirectToCreateNotificationProfiles(
      ) {
    return AppSettingsDirections.actionDirectToCreateNotificationProfiles();
  }

  /**
   * profileId is handed over unchanged with no validation; for example, 12 arrives as 12, and 0 or
   * -1 arrive as given.
   */
  @NonNull
  public static AppSettingsDirections.ActionDirectToNotificationProfileDetails actionDirectToNotificationProfileDetails(
      long profileId) {
    return AppSettingsDirections.actionDirectToNotificationProfileDetails(profileId);
  }

  @NonNull
  public static NavDirections actionDirectToPrivacy() {
    return AppSettingsDirections.actionDirectToPrivacy();
  }

  @NonNull
  public static NavDirections actionDirectToPremium() {
    return AppSettingsDirections.actionDirectToPremium();
  }
}
