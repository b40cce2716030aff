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

  /** Reads the recipient again; observers get the new value on the main thread. A row merged away is not read. */
  fun refresh() {
    SignalExecutors.BOUNDED.execute { runCatching { Recipient.resolved(id) }.onSuccess(data::postValue) }
  }
}

/** One [LiveRecipient] per recipient id. */
internal object LiveRecipientCache {
  private val recipients = HashMap<RecipientId, LiveRecipient>()

  @Synchronized
  fun get(id: RecipientId): LiveRecipient = recipients.getOrPut(id) { LiveRecipient(id) }

  /** Reads the recipient again if something follows it (the recipient table calls this on each change). */
  @Synchronized
  fun refreshIfFollowed(id: RecipientId) {
    recipients[id]?.refresh()
  }
}
