package org.thoughtcrime.securesms.recipients

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.signal.core.util.concurrent.SignalExecutors

/**
 * A recipient that follows the recipient table: [refresh] reads it again and tells the observers
 * of [liveData] (stands in for the missing host class).
 */
class LiveRecipient internal constructor(val id: RecipientId) {

  private val data = MutableLiveData<Recipient>()

  val liveData: LiveData<Recipient> get() = data

  /** The recipient as last read, read now if it was never read. */
  fun get(): Recipient = data.value ?: Recipient.resolved(id).also { data.postValue(it) }

  /** Reads the recipient again; observers get the new value on the main thread. */
  fun refresh() {
    SignalExecutors.BOUNDED.execute { data.postValue(Recipient.resolved(id)) }
  }
}

/** One [LiveRecipient] per recipient id. */
internal object LiveRecipientCache {
  private val recipients = HashMap<RecipientId, LiveRecipient>()

  @Synchronized
  fun get(id: RecipientId): LiveRecipient = recipients.getOrPut(id) { LiveRecipient(id) }
}
