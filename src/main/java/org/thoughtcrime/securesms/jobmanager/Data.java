/*
 * Keeps a job's values in four maps, one per type, so the same key can exist independently under
 * each type. The Builder fills the maps, and build hands those same maps to the Data. serialize
 * writes one JSON object with the sections "strings", "longs", "integers" and "booleans", each a
 * nested object of key-value pairs; deserialize reads that shape back through a Builder. The plain
 * getters throw IllegalStateException for an absent key, while the OrDefault variants return the
 * given default.
 */
package org.thoughtcrime.securesms.jobmanager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The values a job keeps when it is stored (stands in for the missing host class): typed
 * key-value pairs, written to JSON by the {@link JobManager} and read back by the job's factory.
 */
public final class Data {

  /**
   * A shared empty instance, built from a fresh Builder whose maps nothing else holds.
   */
  public static final Data EMPTY = new Builder().build();

  private final Map<String, String>  strings;
  private final Map<String, Long>    longs;
  private final Map<String, Integer> integers;
  private final Map<String, Boolean> booleans;

  private Data(@NonNull Builder builder) {
    this.strings  = builder.strings;
    this.longs    = builder.longs;
    this.integers = builder.integers;
    this.booleans = builder.booleans;
  }

  /**
   * A key stored with a null value counts as present, so this returns null instead of throwing.
   */
  public String getString(@NonNull String key) {
    throwIfAbsent(strings, key);
    return strings.get(key);
  }

  public String getStringOrDefault(@NonNull String key, String defaultValue) {
    return strings.containsKey(key) ? strings.get(key) : defaultValue;
  }

  public long getLong(@NonNull String key) {
    throwIfAbsent(longs, key);
    // putLong takes a primitive, so every present key maps to a non-null Long and the unboxing
    // yields a value.
    return longs.get(key);
  }

  public long getLongOrDefault(@NonNull String key, long defaultValue) {
    return longs.containsKey(key) ? longs.get(key) : defaultValue;
  }

  public int getInt(@NonNull String key) {
    throwIfAbsent(integers, key);
    return integers.get(key);
  }

  public boolean getBooleanOrDefault(@NonNull String key, boolean defaultValue) {
    return booleans.containsKey(key) ? booleans.get(key) : defaultValue;
  }

  private static void throwIfAbsent(@NonNull Map<String, ?> map, @NonNull String key) {
    if (!map.containsKey(key)) {
      throw new IllegalStateException("Tried to retrieve a value with key '" + key + "', but it wasn't present.");
    }
  }

  /**
   * No map holds doubles, so the JSONException that JSONObject.put raises for non-finite numbers
   * does not arise; it is rethrown as an AssertionError.
   */
  @NonNull String serialize() {
    try {
      JSONObject json = new JSONObject();
      json.put("strings", toJson(strings));
      json.put("longs", toJson(longs));
      json.put("integers", toJson(integers));
      json.put("booleans", toJson(booleans));
      return json.toString();
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * All four sections must be present: a missing one raises JSONException, which is rethrown as
   * IllegalArgumentException, and beginJobLoop catches that and drops the stored job.
   */
  static @NonNull Data deserialize(@NonNull String serialized) {
    try {
      JSONObject json    = new JSONObject(serialized);
      Builder    builder = new Builder();
      JSONObject s = json.getJSONObject("strings");
      for (java.util.Iterator<String> it = s.keys(); it.hasNext(); ) {
        String key = it.next();
        // isNull turns the JSONObject.NULL that toJson writes for a null string back into null.
        builder.putString(key, s.isNull(key) ? null : s.getString(key));
      }
      JSONObject l = json.getJSONObject("longs");
      for (java.util.Iterator<String> it = l.keys(); it.hasNext(); ) {
        String key = it.next();
        // getLong accepts any JSON number, so a value written in int range still reads back as a
        // long.
        builder.putLong(key, l.getLong(key));
      }
      JSONObject i = json.getJSONObject("integers");
      for (java.util.Iterator<String> it = i.keys(); it.hasNext(); ) {
        String key = it.next();
        builder.putInt(key, i.getInt(key));
      }
      JSONObject b = json.getJSONObject("booleans");
      for (java.util.Iterator<String> it = b.keys(); it.hasNext(); ) {
        String key = it.next();
        builder.putBoolean(key, b.getBoolean(key));
      }
      return builder.build();
    } catch (JSONException e) {
      throw new IllegalArgumentException("Malformed job data", e);
    }
  }

  private static JSONObject toJson(@NonNull Map<String, ?> map) throws JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, ?> entry : map.entrySet()) {
      // Null values are written as JSONObject.NULL, because org.json's put with a null value
      // removes the key instead of storing it.
      json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
    }
    return json;
  }

  /**
   * A later put with the same key and type replaces the earlier value.
   */
  public static final class Builder {
    private final Map<String, String>  strings  = new HashMap<>();
    private final Map<String, Long>    longs    = new HashMap<>();
    private final Map<String, Integer> integers = new HashMap<>();
    private final Map<String, Boolean> booleans = new HashMap<>();

    public @NonNull Builder putString(@NonNull String key, @Nullable String value) {
      strings.put(key, value);
      return this;
    }

    public @NonNull Builder putLong(@NonNull String key, long value) {
      longs.put(key, value);
      return this;
    }

    public @NonNull Builder putInt(@NonNull String key, int value) {
      integers.put(key, value);
      return this;
    }

    public @NonNull Builder putBoolean(@NonNull String key, boolean value) {
      booleans.put(key, value);
      return this;
    }

    public @NonNull Data build() {
      return new Data(this);
    }
  }
}
