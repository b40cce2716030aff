/*
 * Re-exposes global actions from AppSettingsDirections so code on this screen can navigate to
 * settings destinations such as backups, help, proxy, notifications, privacy and premium. Each
 * method forwards straight to the AppSettingsDirections method of the same name and adds nothing.
 * Most return plain NavDirections. The help, create-profile and profile-details actions keep their
 * specific AppSettingsDirections types, and profile details passes its profileId through
 * unchanged.
 */
package org.elvefen.billing.view.activities;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import org.thoughtcrime.securesms.AppSettingsDirections;

public class GiftPremiumContactsFragmentDirections {
  private GiftPremiumContactsFragmentDirections() {
  }
  
  @NonNull
  public static NavDirections actionDirectToBackupsPreferenceFragment() {
    return AppSettingsDirections.actionDirectToBackupsPreferenceFragment();
  }
  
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
  
  @NonNull
  public static AppSettingsDirections.ActionDirectToCreateNotificationProfiles actionDirectToCreateNotificationProfiles() {
    return AppSettingsDirections.actionDirectToCreateNotificationProfiles();
  }
  
  @NonNull
  public static AppSettingsDirections.ActionDirectToNotificationProfileDetails actionDirectToNotificationProfileDetails(
      long profileId) {
    // profileId is handed on as given; no check is made here.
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
