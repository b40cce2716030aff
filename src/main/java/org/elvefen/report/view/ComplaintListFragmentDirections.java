/*
 * Supplies the navigation action from the complaint list to the complaint detail screen, storing
 * complaintId as an int under the key "complaintId", which is the key
 * ComplaintDetailFragmentArgs.fromBundle reads. The static factory is the only way to create the
 * action, because its constructor is private, and it always stores an id. getArguments builds a
 * fresh Bundle on every call, and getActionId returns the action id from R.
 */
package org.elvefen.report.view;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import java.util.HashMap;

import org.thoughtcrime.securesms.R;

public class ComplaintListFragmentDirections {
  /**
   * The class is used only through its static factory, so instances are never created.
   */
  private ComplaintListFragmentDirections() {
  }

  @NonNull
  public static ActionComplaintListFragmentToComplaintDetailFragment actionComplaintListFragmentToComplaintDetailFragment(
      int complaintId) {
    return new ActionComplaintListFragmentToComplaintDetailFragment(complaintId);
  }

  public static class ActionComplaintListFragmentToComplaintDetailFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    private ActionComplaintListFragmentToComplaintDetailFragment(int complaintId) {
      this.arguments.put("complaintId", complaintId);
    }

    @NonNull
    public ActionComplaintListFragmentToComplaintDetailFragment setComplaintId(int complaintId) {
      // Changes this action in place and returns it, so one instance can be reused with a
      // different id.
      this.arguments.put("complaintId", complaintId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // A new bundle is built on each call, so changes to the returned bundle do not reach this
      // action's map.
      Bundle __result = new Bundle();
      if (arguments.containsKey("complaintId")) {
        int complaintId = (int) arguments.get("complaintId");
        __result.putInt("complaintId", complaintId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.actionComplaintListFragmentToComplaintDetailFragment;
    }

    @SuppressWarnings("unchecked")
    public int getComplaintId() {
      return (int) arguments.get("complaintId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionComplaintListFragmentToComplaintDetailFragment that = (ActionComplaintListFragmentToComplaintDetailFragment) object;
      if (arguments.containsKey("complaintId") != that.arguments.containsKey("complaintId")) {
        return false;
      }
      if (getComplaintId() != that.getComplaintId()) {
        return false;
      }
      // The action id is a constant for this class, so in practice equality depends on
      // complaintId.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // For complaintId 7 the hash is 31*(31+7) plus the action id, which is 1178 plus the action
      // id.
      result = 31 * result + getComplaintId();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionComplaintListFragmentToComplaintDetailFragment(actionId=" + getActionId() + "){"
          + "complaintId=" + getComplaintId()
          + "}";
    }
  }
}
