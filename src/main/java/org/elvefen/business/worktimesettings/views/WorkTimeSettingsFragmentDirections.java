/*
 * Navigation actions for the work-time settings screen. One action, to the work-day screen, is
 * built here from a navigation-graph ID; every other factory forwards to the global action of the
 * same name in AppSettingsDirections, so those routes stay defined in one place.
 */
package org.elvefen.business.worktimesettings.views;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import org.thoughtcrime.securesms.AppSettingsDirections;
import org.thoughtcrime.securesms.R;

public class WorkTimeSettingsFragmentDirections {
  private WorkTimeSettingsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionWorkTimeSettingsToWorkDay() {
    // The only action built locally: it carries no arguments and points at the graph action with
    // this ID, which must exist in the navigation graph that is in use when it runs.
    return new ActionOnlyNavDirections(R.id.action_work_time_settings_to_work_day);
  }

  @NonNull
  public static NavDirections actionDirectToBackupsPreferenceFragment() {
    // This and the factories below are pure delegations; a route changed in AppSettingsDirections
    // changes here too.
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
    // The profile id is forwarded as the argument of the details action without any checks.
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
