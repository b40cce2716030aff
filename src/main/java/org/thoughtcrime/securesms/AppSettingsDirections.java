package org.thoughtcrime.securesms;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

/**
 * The global actions of the app-settings navigation graph (res/navigation/app_settings.xml), in the
 * form the safe-args plugin generates; only the actions the code calls.
 */
public class AppSettingsDirections {
  private AppSettingsDirections() {
  }

  @NonNull
  public static NavDirections actionDirectToBackupsPreferenceFragment() {
    return new ActionOnlyNavDirections(R.id.action_direct_to_backupsPreferenceFragment);
  }

  @NonNull
  public static ActionDirectToHelpFragment actionDirectToHelpFragment() {
    return new ActionDirectToHelpFragment();
  }

  @NonNull
  public static NavDirections actionDirectToEditProxyFragment() {
    return new ActionOnlyNavDirections(R.id.action_direct_to_editProxyFragment);
  }

  @NonNull
  public static NavDirections actionDirectToNotificationsSettingsFragment() {
    return new ActionOnlyNavDirections(R.id.action_direct_to_notificationsSettingsFragment);
  }

  @NonNull
  public static NavDirections actionDirectToChangeNumberFragment() {
    return new ActionOnlyNavDirections(R.id.action_direct_to_changeNumberFragment);
  }

  @NonNull
  public static NavDirections actionDirectToSubscriptions() {
    return new ActionOnlyNavDirections(R.id.action_direct_to_subscriptions);
  }

  @NonNull
  public static NavDirections actionDirectToManageDonations() {
    return new ActionOnlyNavDirections(R.id.action_direct_to_manageDonations);
  }

  @NonNull
  public static NavDirections actionDirectToNotificationProfiles() {
    return new ActionOnlyNavDirections(R.id.action_direct_to_notificationProfiles);
  }

  @NonNull
  public static ActionDirectToCreateNotificationProfiles actionDirectToCreateNotificationProfiles() {
    return new ActionDirectToCreateNotificationProfiles();
  }

  @NonNull
  public static ActionDirectToNotificationProfileDetails actionDirectToNotificationProfileDetails(long profileId) {
    return new ActionDirectToNotificationProfileDetails(profileId);
  }

  @NonNull
  public static NavDirections actionDirectToPrivacy() {
    return new ActionOnlyNavDirections(R.id.action_direct_to_privacy);
  }

  @NonNull
  public static NavDirections actionDirectToPremium() {
    return new ActionOnlyNavDirections(R.id.action_direct_to_premium);
  }

  public static class ActionDirectToHelpFragment implements NavDirections {
    private ActionDirectToHelpFragment() {
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      return new Bundle();
    }

    @Override
    public int getActionId() {
      return R.id.action_direct_to_helpFragment;
    }
  }

  public static class ActionDirectToCreateNotificationProfiles implements NavDirections {
    private ActionDirectToCreateNotificationProfiles() {
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      return new Bundle();
    }

    @Override
    public int getActionId() {
      return R.id.action_direct_to_createNotificationProfiles;
    }
  }

  public static class ActionDirectToNotificationProfileDetails implements NavDirections {
    private final long profileId;

    private ActionDirectToNotificationProfileDetails(long profileId) {
      this.profileId = profileId;
    }

    public long getProfileId() {
      return profileId;
    }

    @Override
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      __result.putLong("profileId", profileId);
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_direct_to_notificationProfileDetails;
    }
  }
}
