package org.thoughtcrime.securesms.registration

/** A verification code read from an incoming SMS by [SmsRetrieverReceiver], posted on the EventBus. */
data class ReceivedSmsEvent(val code: String)
