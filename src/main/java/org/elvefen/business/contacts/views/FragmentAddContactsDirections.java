/*
 * Gives the add-contacts screen its navigation actions by delegating each call to the method of
 * the same name on AppSettingsDirections. Destinations reached from here therefore match the ones
 * reached from app settings. No fields are kept, so call order does not matter and nothing is
 * shared between calls.
 */
package org.elvefen.business.contacts.views;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import org.thoughtcrime.securesms.AppSettingsDirections;

public class FragmentAddContactsDirections {
  /**
   * A private constructor blocks instantiation; the class is only a holder for static methods.
   */
  private FragmentAddContactsDirections() {
  }

  @NonNull
  public static NavDirections actionDirectToBackupsPreferenceFragment() {
    return AppSettingsDirections.actionDirectToBackupsPreferenceFragment();
  }

  /**
   * Returns the concrete AppSettingsDirections type, not NavDirections, so that type's extra
   * members stay available to the caller.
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
   * The narrower return type is kept here as well, rather than being widened to NavDirections.
   */
  @NonNull
  public static AppSettingsDirections.ActionDirectToCreateNotificationProfiles actionDirectToCreateNotificationProfiles(
      ) {
    return AppSettingsDirections.actionDirectToCreateNotificationProfiles();
  }

  /**
   * The long profileId goes to AppSettingsDirections untouched; for example, 7 stays 7, and 0 or
   * negative values are not rejected at this point.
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
