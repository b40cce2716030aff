package org.elvefen.request.proto;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-only view shared by AvatarSizes and its Builder. Each hasX reports presence; the matching getter returns the default instance when absent.
 */
public interface AvatarSizesOrBuilder extends
    MessageLiteOrBuilder {

  /**
   * <code>AvatarSize original = 1;</code>
   * @return Whether the original field is set.
   */
  boolean hasOriginal();
  /**
   * <code>AvatarSize original = 1;</code>
   * @return The original.
   */
  AvatarSize getOriginal();

  /**
   * <code>AvatarSize large = 2;</code>
   * @return Whether the large field is set.
   */
  boolean hasLarge();
  /**
   * <code>AvatarSize large = 2;</code>
   * @return The large.
   */
  AvatarSize getLarge();

  /**
   * <code>AvatarSize small = 3;</code>
   * @return Whether the small field is set.
   */
  boolean hasSmall();
  /**
   * <code>AvatarSize small = 3;</code>
   * @return The small.
   */
  AvatarSize getSmall();

  /**
   * <code>AvatarSize blur = 4;</code>
   * @return Whether the blur field is set.
   */
  boolean hasBlur();
  /**
   * <code>AvatarSize blur = 4;</code>
   * @return The blur.
   */
  AvatarSize getBlur();
}
