package org.whispersystems.signalservice.api.push

/** Which of an account's two identities a key or record belongs to (stands in for the missing host library class). */
enum class ServiceIdType {
  ACI,
  PNI
}
