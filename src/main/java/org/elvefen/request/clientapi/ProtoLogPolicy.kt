package org.elvefen.request.clientapi

/** Controls what prototext is emitted by a call's debug logging. */
enum class ProtoLogPolicy {
  TYPED_BODY_IN_DEBUG,
  METADATA_ONLY,
  /**
   * ProtoHttp treats both PAYMENT values the same when logging errors.
   */
  PAYMENT_SAFE_DEBUG,
  PAYMENT_DEBUG
}
