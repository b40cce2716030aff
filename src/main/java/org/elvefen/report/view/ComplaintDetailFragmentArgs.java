/*
 * Holds the single required integer complaintId for one navigation destination and converts it
 * between a Bundle, a SavedStateHandle and this object. fromBundle and fromSavedStateHandle read
 * the key and throw IllegalArgumentException when it is absent, because it has no default value.
 * toBundle and toSavedStateHandle write the key back only when it is present. The Builder either
 * seeds its own private map with an id or copies an existing instance's map, and build copies that
 * map into a new instance.
 */
package org.elvefen.report.view;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class ComplaintDetailFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name; complaintId is stored as a boxed Integer and unboxed by the
   * casts in the getters.
   */
  private final HashMap arguments = new HashMap();

  private ComplaintDetailFragmentArgs() {
  }

  private ComplaintDetailFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static ComplaintDetailFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ComplaintDetailFragmentArgs __result = new ComplaintDetailFragmentArgs();
    // Points the bundle at this class's loader before any value is read from it.
    bundle.setClassLoader(ComplaintDetailFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("complaintId")) {
      int complaintId;
      complaintId = bundle.getInt("complaintId");
      __result.arguments.put("complaintId", complaintId);
    } else {
      throw new IllegalArgumentException("Required argument \"complaintId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static ComplaintDetailFragmentArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
    ComplaintDetailFragmentArgs __result = new ComplaintDetailFragmentArgs();
    if (savedStateHandle.contains("complaintId")) {
      int complaintId;
      complaintId = savedStateHandle.get("complaintId");
      __result.arguments.put("complaintId", complaintId);
    } else {
      throw new IllegalArgumentException("Required argument \"complaintId\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public int getComplaintId() {
    // Instances from either factory or from the Builder always hold this key, so the cast always
    // has a value to unbox.
    return (int) arguments.get("complaintId");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("complaintId")) {
      int complaintId = (int) arguments.get("complaintId");
      __result.putInt("complaintId", complaintId);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("complaintId")) {
      int complaintId = (int) arguments.get("complaintId");
      __result.set("complaintId", complaintId);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    ComplaintDetailFragmentArgs that = (ComplaintDetailFragmentArgs) object;
    // Key presence is compared before the values, so two instances differ when only one of them
    // holds complaintId.
    if (arguments.containsKey("complaintId") != that.arguments.containsKey("complaintId")) {
      return false;
    }
    if (getComplaintId() != that.getComplaintId()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Starts from 1 and folds in the id with multiplier 31, so id 5 gives 31*1+5 = 36; this
    // matches equals, which compares only the id.
    result = 31 * result + getComplaintId();
    return result;
  }

  @Override
  public String toString() {
    return "ComplaintDetailFragmentArgs{"
        + "complaintId=" + getComplaintId()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull ComplaintDetailFragmentArgs original) {
      // Copies the original's entries, so setComplaintId on this builder leaves the original
      // instance unchanged.
      this.arguments.putAll(original.arguments);
    }

    public Builder(int complaintId) {
      this.arguments.put("complaintId", complaintId);
    }

    @NonNull
    public ComplaintDetailFragmentArgs build() {
      // The constructor copies the map, so one builder can produce several independent instances.
      ComplaintDetailFragmentArgs result = new ComplaintDetailFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setComplaintId(int complaintId) {
      this.arguments.put("complaintId", complaintId);
      return this;
    }

    @SuppressWarnings("unchecked")
    public int getComplaintId() {
      return (int) arguments.get("complaintId");
    }
  }
}
