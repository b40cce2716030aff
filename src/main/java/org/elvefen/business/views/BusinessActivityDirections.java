/*
 * Supplies the navigation actions available from the business activity, each delegating to the
 * method of the same name on AppSettingsDirections. These actions therefore lead to the same
 * destinations as in app settings. Without fields there is no shared state, so any method may be
 * called at any time and in any order.
 */
package org.elvefen.business.views;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import org.thoughtcrime.securesms.AppSettingsDirections;

public class BusinessActivityDirections {
  /**
   * Private so the class cannot be instantiated; it exists only for its static methods.
   */
  private BusinessActivityDirections() {
  }

  @NonNull
  public static NavDirections actionDirectToBackupsPreferenceFragment() {
    return AppSettingsDirections.actionDirectToBackupsPreferenceFragment();
  }

  /**
   * Returns the specific AppSettingsDirections type rather than NavDirections, leaving that type's
   * additional members open to the caller.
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
   * Like the help action, this keeps the narrower type from AppSettingsDirections.
   */
  @NonNull
  public static AppSettingsDirections.ActionDirectToCreateNotificationProfiles actionDirectToCreateNotificationProfiles(
      ) {
    return AppSettingsDirections.actionDirectToCreateNotificationProfiles();
  }

  /**
   * The profileId value passes straight through: 99 stays 99, and 0 or negative numbers are not
   * filtered out here.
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
