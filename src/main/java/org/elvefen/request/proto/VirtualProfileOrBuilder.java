package org.elvefen.request.proto;

import com.google.protobuf.MessageLite;

/**
 * Read view shared by VirtualProfile and its Builder; the Builder answers from its current
 * instance. Map lookups reject a null key with NullPointerException. A missing key gives
 * defaultValue, which may itself be null, or IllegalArgumentException from the OrThrow form.
 */
public interface VirtualProfileOrBuilder
        extends com.google.protobuf.MessageLiteOrBuilder {

  /**
   * <pre>
   * Logical category of the profile
   * </pre>
   *
   * <code>.VirtualProfileCategory category = 1;</code>
   * @return The enum numeric value on the wire for category.
   */
  int getCategoryValue();
  /**
   * <pre>
   * Logical category of the profile
   * </pre>
   *
   * <code>.VirtualProfileCategory category = 1;</code>
   * @return The category.
   */
  VirtualProfileCategory getCategory();

  /**
   * <pre>
   * Whether user can send messages to this account
   * </pre>
   *
   * <code>bool acceptsUserMessages = 2;</code>
   * @return The acceptsUserMessages.
   */
  boolean getAcceptsUserMessages();

  /**
   * <pre>
   * Localized status labels
   * </pre>
   *
   * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
   */
  int getLocalizedStatusLabelCount();
  /**
   * <pre>
   * Localized status labels
   * </pre>
   *
   * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
   */
  boolean containsLocalizedStatusLabel(
      String key);
  /**
   * Use {@link #getLocalizedStatusLabelMap()} instead.
   */
  @Deprecated
  java.util.Map<String, String>
  getLocalizedStatusLabel();
  /**
   * <pre>
   * Localized status labels
   * </pre>
   *
   * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
   */
  java.util.Map<String, String>
  getLocalizedStatusLabelMap();
  /**
   * <pre>
   * Localized status labels
   * </pre>
   *
   * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
   */

  /* nullable */
String getLocalizedStatusLabelOrDefault(
      String key,
      /* nullable */
String defaultValue);
  /**
   * <pre>
   * Localized status labels
   * </pre>
   *
   * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
   */

  String getLocalizedStatusLabelOrThrow(
      String key);

  @Override
  MessageLite getDefaultInstanceForType();

  /**
   * VirtualProfile has no required fields, and its memoized initialized state is fixed at 1.
   */
  @Override
  boolean isInitialized();
}
