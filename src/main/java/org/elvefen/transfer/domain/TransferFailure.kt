/*
 * Failure reasons carried by TransferFailed; the old-device status mapping produces only
 * CONNECTION_FAILED and CONNECTION_LOST.
 */
package org.elvefen.transfer.domain

enum class TransferFailure {
  CONNECTION_FAILED,
  CONNECTION_LOST,
  CODE_MISMATCH,
  VERSION_DOWNGRADE,
  RESTORE_FAILED,
  TIMED_OUT,
  UNKNOWN
}
