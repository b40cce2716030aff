/*
 * Carries three optional navigation arguments, isCategory, categoryId and type, each with a
 * default of true, 0 and 3 that applies whenever its key is missing. Reading from a Bundle or a
 * SavedStateHandle fills in all three keys, so the getters on those instances always find a value.
 * Writing back to a Bundle or SavedStateHandle also writes the default for any absent key, so the
 * receiver always gets all three. The Builder starts either empty or from a copy of an existing
 * instance's map, and build copies that map into a new instance. equals, hashCode and toString all
 * read through the getters.
 */
package org.elvefen.report.view;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class ComplaintListFragmentArgs implements NavArgs {
  /**
   * Keyed by argument name, holding a boxed Boolean for isCategory and boxed Integers for
   * categoryId and type.
   */
  private final HashMap arguments = new HashMap();

  private ComplaintListFragmentArgs() {
  }

  private ComplaintListFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static ComplaintListFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ComplaintListFragmentArgs __result = new ComplaintListFragmentArgs();
    // Points the bundle at this class's loader before reading from it.
    bundle.setClassLoader(ComplaintListFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("isCategory")) {
      boolean isCategory;
      isCategory = bundle.getBoolean("isCategory");
      __result.arguments.put("isCategory", isCategory);
    } else {
      // A missing key falls back to its default, so an empty bundle yields isCategory=true,
      // categoryId=0 and type=3.
      __result.arguments.put("isCategory", true);
    }
    if (bundle.containsKey("categoryId")) {
      int categoryId;
      categoryId = bundle.getInt("categoryId");
      __result.arguments.put("categoryId", categoryId);
    } else {
      __result.arguments.put("categoryId", 0);
    }
    if (bundle.containsKey("type")) {
      int type;
      type = bundle.getInt("type");
      __result.arguments.put("type", type);
    } else {
      __result.arguments.put("type", 3);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public static ComplaintListFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    ComplaintListFragmentArgs __result = new ComplaintListFragmentArgs();
    if (savedStateHandle.contains("isCategory")) {
      boolean isCategory;
      // SavedStateHandle.get returns the stored object, and the assignment to a primitive unboxes
      // it as a Boolean.
      isCategory = savedStateHandle.get("isCategory");
      __result.arguments.put("isCategory", isCategory);
    } else {
      __result.arguments.put("isCategory", true);
    }
    if (savedStateHandle.contains("categoryId")) {
      int categoryId;
      categoryId = savedStateHandle.get("categoryId");
      __result.arguments.put("categoryId", categoryId);
    } else {
      __result.arguments.put("categoryId", 0);
    }
    if (savedStateHandle.contains("type")) {
      int type;
      type = savedStateHandle.get("type");
      __result.arguments.put("type", type);
    } else {
      __result.arguments.put("type", 3);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public boolean getIsCategory() {
    // An instance built from the no-argument Builder holds only the keys that were set on it, so
    // call the matching setter before build if this getter will be read; the same holds for
    // getCategoryId and getType.
    return (boolean) arguments.get("isCategory");
  }

  @SuppressWarnings("unchecked")
  public int getCategoryId() {
    return (int) arguments.get("categoryId");
  }

  @SuppressWarnings("unchecked")
  public int getType() {
    return (int) arguments.get("type");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("isCategory")) {
      boolean isCategory = (boolean) arguments.get("isCategory");
      __result.putBoolean("isCategory", isCategory);
    } else {
      // An absent key is written with its default, so the bundle always carries all three keys.
      __result.putBoolean("isCategory", true);
    }
    if (arguments.containsKey("categoryId")) {
      int categoryId = (int) arguments.get("categoryId");
      __result.putInt("categoryId", categoryId);
    } else {
      __result.putInt("categoryId", 0);
    }
    if (arguments.containsKey("type")) {
      int type = (int) arguments.get("type");
      __result.putInt("type", type);
    } else {
      __result.putInt("type", 3);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    // Mirrors toBundle: each key is written with its stored value or with its default.
    if (arguments.containsKey("isCategory")) {
      boolean isCategory = (boolean) arguments.get("isCategory");
      __result.set("isCategory", isCategory);
    } else {
      __result.set("isCategory", true);
    }
    if (arguments.containsKey("categoryId")) {
      int categoryId = (int) arguments.get("categoryId");
      __result.set("categoryId", categoryId);
    } else {
      __result.set("categoryId", 0);
    }
    if (arguments.containsKey("type")) {
      int type = (int) arguments.get("type");
      __result.set("type", type);
    } else {
      __result.set("type", 3);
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
    ComplaintListFragmentArgs that = (ComplaintListFragmentArgs) object;
    // Each key is checked for presence and then for value, in declared order, and the first
    // mismatch returns false.
    if (arguments.containsKey("isCategory") != that.arguments.containsKey("isCategory")) {
      return false;
    }
    if (getIsCategory() != that.getIsCategory()) {
      return false;
    }
    if (arguments.containsKey("categoryId") != that.arguments.containsKey("categoryId")) {
      return false;
    }
    if (getCategoryId() != that.getCategoryId()) {
      return false;
    }
    if (arguments.containsKey("type") != that.arguments.containsKey("type")) {
      return false;
    }
    if (getType() != that.getType()) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Folds the fields in order with multiplier 31; for isCategory true, categoryId 4 and type 3
    // this gives 32, then 32*31+4 = 996, then 996*31+3 = 30879.
    result = 31 * result + (getIsCategory() ? 1 : 0);
    result = 31 * result + getCategoryId();
    result = 31 * result + getType();
    return result;
  }

  @Override
  public String toString() {
    return "ComplaintListFragmentArgs{"
        + "isCategory=" + getIsCategory()
        + ", categoryId=" + getCategoryId()
        + ", type=" + getType()
        + "}";
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    public Builder(@NonNull ComplaintListFragmentArgs original) {
      // Copies the original's entries, so setters on this builder do not change the original.
      this.arguments.putAll(original.arguments);
    }

    /**
     * Starts with no keys; unlike fromBundle, no defaults are filled in here.
     */
    public Builder() {
    }

    @NonNull
    public ComplaintListFragmentArgs build() {
      ComplaintListFragmentArgs result = new ComplaintListFragmentArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setIsCategory(boolean isCategory) {
      // Each setter overwrites its key and returns this builder, so calls can be chained.
      this.arguments.put("isCategory", isCategory);
      return this;
    }

    @NonNull
    public Builder setCategoryId(int categoryId) {
      this.arguments.put("categoryId", categoryId);
      return this;
    }

    @NonNull
    public Builder setType(int type) {
      this.arguments.put("type", type);
      return this;
    }

    @SuppressWarnings("unchecked")
    public boolean getIsCategory() {
      // Reads the same map as build, so the key must have been set or copied in before this is
      // called.
      return (boolean) arguments.get("isCategory");
    }

    @SuppressWarnings("unchecked")
    public int getCategoryId() {
      return (int) arguments.get("categoryId");
    }

    @SuppressWarnings("unchecked")
    public int getType() {
      return (int) arguments.get("type");
    }
  }
}
