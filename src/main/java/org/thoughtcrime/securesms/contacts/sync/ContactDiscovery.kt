package org.thoughtcrime.securesms.contacts.sync

import android.content.Context
import androidx.annotation.WorkerThread
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.push.SignalServiceNetworkAccess
import org.thoughtcrime.securesms.recipients.Recipient
import org.whispersystems.signalservice.api.push.ACI
import java.io.IOException

/**
 * Finds out whether a recipient has an account on the chat server (stands in for the missing host
 * class), by the server's directory.
 */
object ContactDiscovery {

  const val DIRECTORY_PATH = "/api/v1/directory/"

  /**
   * Looks the recipient up by its service id or else its phone number
   * (`GET /api/v1/directory/{id}` with the social token: `{"uuid": ..., "phone": ...}` for an
   * account, 404 for none) and stores the answer: registered with its ACI (and phone number, when
   * the row has none), or not registered. Returns whether the recipient is registered.
   * [notifyOfNewUsers] asks for a notice about newly found users; this host shows none.
   */
  @JvmStatic
  @WorkerThread
  @Throws(IOException::class)
  fun refresh(context: Context, recipient: Recipient, notifyOfNewUsers: Boolean): Boolean {
    val identifier = recipient.serviceId.orElse(null)?.toString() ?: recipient.e164.orElse(null)
      ?: throw IOException("Recipient ${recipient.id} has neither a service id nor a phone number")

    val request = Request.Builder()
      .url(SignalServiceNetworkAccess.serviceUrl() + DIRECTORY_PATH + identifier)
      .header("Authorization", "Bearer " + SignalStore.account().socialToken.orEmpty())
      .get()
      .build()

    ApplicationDependencies.getOkHttpClient().newCall(request).execute().use { response ->
      val recipients = SignalDatabase.recipients
      if (response.code == 404) {
        recipients.markUnregistered(recipient.id)
        return false
      }
      if (!response.isSuccessful) throw IOException("Directory lookup failed: ${response.code}")

      val json = try {
        JSONObject(response.body?.string().orEmpty())
      } catch (e: JSONException) {
        throw IOException("Malformed directory response", e)
      }
      val aci = ACI.parseOrNull(json.optString("uuid")) ?: throw IOException("Directory response without a uuid")
      recipients.markRegistered(recipient.id, aci)
      val phone = json.optString("phone").takeIf { it.isNotBlank() }
      if (phone != null && !recipient.e164.isPresent && recipients.getByE164(phone).isEmpty) {
        recipients.setE164(recipient.id, phone)
      }
      return true
    }
  }
}
