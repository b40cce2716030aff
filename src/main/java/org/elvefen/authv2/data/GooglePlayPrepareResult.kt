/*
 * Ready may hold a null localizedPrice; Failure holds a reason instead.
 */
package org.elvefen.authv2.data

sealed interface GooglePlayPrepareResult {
  class Ready(val localizedPrice: String?) : GooglePlayPrepareResult
  class Failure(val reason: GooglePlayFailureReason) : GooglePlayPrepareResult
}
