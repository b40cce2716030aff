package org.thoughtcrime.securesms.registration

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.greenrobot.eventbus.EventBus

/**
 * Receives the SMS that the SMS Retriever API hands over after `startSmsRetriever()`, reads the
 * verification code from it and posts a [ReceivedSmsEvent] on the default EventBus.
 */
class SmsRetrieverReceiver(private val application: Application) : BroadcastReceiver() {

  fun registerReceiver() {
    ContextCompat.registerReceiver(
      application,
      this,
      IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
      SmsRetriever.SEND_PERMISSION,
      null,
      ContextCompat.RECEIVER_EXPORTED
    )
  }

  fun unregisterReceiver() {
    application.unregisterReceiver(this)
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
    val extras = intent.extras ?: return
    @Suppress("DEPRECATION")
    val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
    if (status.statusCode != CommonStatusCodes.SUCCESS) return

    val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
    parseCode(message)?.let { EventBus.getDefault().post(ReceivedSmsEvent(it)) }
  }

  companion object {
    private val CODE = Regex("(?<!\\d)(\\d{3})[- ]?(\\d{3})(?!\\d)")

    /** The first six-digit code in the message, also when written as "123-456" or "123 456". */
    @JvmStatic
    fun parseCode(message: String): String? {
      val match = CODE.find(message) ?: return null
      return match.groupValues[1] + match.groupValues[2]
    }
  }
}
