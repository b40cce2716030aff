/*
 * Read contract implemented by both the GetAccountCardByUuid message and its Builder, adding no
 * accessors.
 */
package org.elvefen.request.proto;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface GetAccountCardByUuidOrBuilder extends
    MessageLiteOrBuilder {
  @Override
  MessageLite getDefaultInstanceForType();

  @Override
  boolean isInitialized();
}
