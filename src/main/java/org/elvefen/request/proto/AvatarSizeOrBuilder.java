package org.elvefen.request.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-only view shared by AvatarSize and its Builder. getUrl returns "" when unset.
 */
public interface AvatarSizeOrBuilder extends
    MessageLiteOrBuilder {

  /**
   * <code>string url = 1;</code>
   * @return The url.
   */
  String getUrl();
  /**
   * <code>string url = 1;</code>
   * @return The bytes for url.
   */
  ByteString getUrlBytes();
}
