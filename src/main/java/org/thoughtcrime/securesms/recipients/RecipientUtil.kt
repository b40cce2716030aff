package org.thoughtcrime.securesms.recipients

import android.content.Context
import androidx.annotation.WorkerThread
import org.thoughtcrime.securesms.database.SignalDatabase

/** Blocking and unblocking of recipients. */
object RecipientUtil {

  /** Marks the recipient blocked and stops sharing the profile with it. */
  @JvmStatic
  @WorkerThread
  fun block(context: Context, recipient: Recipient) {
    SignalDatabase.recipients.setBlocked(recipient.id, true)
    SignalDatabase.recipients.setProfileSharing(recipient.id, false)
  }

  /** Lifts the block and shares the profile with the recipient again. */
  @JvmStatic
  @WorkerThread
  fun unblock(context: Context, recipient: Recipient) {
    SignalDatabase.recipients.setBlocked(recipient.id, false)
    SignalDatabase.recipients.setProfileSharing(recipient.id, true)
  }
}
