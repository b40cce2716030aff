/*
 * Fetches details for one push ID and maps the outcome to a PushResult. The current account is
 * checked before and after the network call, and the decoded reply goes to PushContract with a
 * clock reading.
 */
package org.elvefen.notifications.push

import clientapi.notifications.v1.PushDetails
import java.io.IOException
import java.util.concurrent.CancellationException
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.ProtoLogPolicy
import org.elvefen.request.clientapi.decodeProto

internal class PushDetailsRepository(
  private val api: SocialV2Api,
  private val accountProvider: () -> String? = ::currentPushAccountKey,
  private val clock: () -> Long = System::currentTimeMillis
) {
  suspend fun load(id: String, account: String): PushResult {
    val pushId = canonicalPushId(id) ?: return PushResult.Failed(PushFailure.INVALID)
    if (account != accountProvider()) return PushResult.Failed(PushFailure.ACCOUNT_CHANGED)
    return try {
      val response = api.getPushDetails(pushId)
      val details = decodeProto(response, ProtoLogPolicy.METADATA_ONLY) { PushDetails.ADAPTER.decode(it) }
      // Checked again because the signed-in account can change while the request is suspended.
      if (account != accountProvider()) {
        PushResult.Failed(PushFailure.ACCOUNT_CHANGED)
      } else when (details) {
        is ClientApiResult.Success -> PushContract.validate(pushId, details.data, clock())
        is ClientApiResult.Error -> PushContract.failure(details, clock())
      }
    } catch (e: CancellationException) {
      // Rethrown so that coroutine cancellation is not turned into a failure result.
      throw e
    } catch (_: IOException) {
      PushResult.Failed(PushFailure.NETWORK)
    } catch (_: Exception) {
      // Decoding and contract errors end up here as INVALID, while I/O errors count as NETWORK.
      PushResult.Failed(PushFailure.INVALID)
    }
  }
}
