/*
 * Builds and runs a job that refreshes one recipient's directory state. forRecipient sets the
 * parameters, serialize keeps only the recipient id, and Factory reads that id back under the same
 * key when a stored job is made again. onRun resolves the recipient and hands it to
 * ContactDiscovery.refresh, while BaseJob.run turns an IOException into a retry and any other
 * exception into a failure.
 */
package org.thoughtcrime.securesms.jobs

import java.io.IOException
import java.util.concurrent.TimeUnit
import org.thoughtcrime.securesms.contacts.sync.ContactDiscovery
import org.thoughtcrime.securesms.jobmanager.Data
import org.thoughtcrime.securesms.jobmanager.Job
import org.thoughtcrime.securesms.jobmanager.impl.NetworkConstraint
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId

/** Fetches a recipient's account state from the server's directory and stores it. */
class RetrieveProfileJob private constructor(
  parameters: Parameters,
  private val recipientId: RecipientId
) : BaseJob(parameters) {

  /**
   * The serialized id is the only state kept, and Factory.create reads it back under
   * KEY_RECIPIENT, so changing that key strands jobs already stored.
   */
  override fun serialize(): Data = Data.Builder().putString(KEY_RECIPIENT, recipientId.serialize()).build()

  override fun getFactoryKey(): String = KEY

  override fun onRun() {
    ContactDiscovery.refresh(context, Recipient.resolved(recipientId), false)
  }

  /**
   * Only an IOException earns another attempt, up to the three allowed in forRecipient.
   * getNextRunAttemptBackoff is not overridden, so the wait between attempts is the manager's own.
   */
  override fun onShouldRetry(e: Exception): Boolean = e is IOException

  override fun onFailure() = Unit

  class Factory : Job.Factory<RetrieveProfileJob> {
    override fun create(parameters: Parameters, data: Data): RetrieveProfileJob =
      RetrieveProfileJob(parameters, RecipientId.from(data.getString(KEY_RECIPIENT)))
  }

  companion object {
    const val KEY = "RetrieveProfileJob"
    private const val KEY_RECIPIENT = "recipient_id"

    /**
     * The queue name carries the serialized id, so a recipient serialized as 42 queues on
     * RetrieveProfileJob:42 and each recipient gets a queue of its own.
     */
    @JvmStatic
    fun forRecipient(recipientId: RecipientId): RetrieveProfileJob = RetrieveProfileJob(
      Parameters.Builder()
        .addConstraint(NetworkConstraint.KEY)
        .setQueue("RetrieveProfileJob:${recipientId.serialize()}")
        .setLifespan(TimeUnit.DAYS.toMillis(1))
        .setMaxAttempts(3)
        .build(),
      recipientId
    )
  }
}
