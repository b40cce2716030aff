/*
 * Fetches and applies one recipient's profile card, then releases that recipient's claim in
 * LinkProfileFetch. The job waits for network and is retried on IOException up to five times
 * within a day. A failure that ends the job also releases the claim.
 */
package org.elvefen.jobs

import java.io.IOException
import java.util.concurrent.TimeUnit
import org.elvefen.profile.link.LinkProfileFetch
import org.elvefen.profile.link.LinkRecipientProfileRepository
import org.thoughtcrime.securesms.jobmanager.Data
import org.thoughtcrime.securesms.jobmanager.Job
import org.thoughtcrime.securesms.jobs.BaseJob
import org.thoughtcrime.securesms.recipients.RecipientId

/**
 * Fetches one recipient's LINK account card and applies it. The recipient's in-flight claim in
 * LinkProfileFetch is released when the job ends, whether it succeeded or gave up.
 */
class LinkSocialProfileFetchJob private constructor(
    parameters: Parameters,
    private val recipientId: RecipientId,
) : BaseJob(parameters) {

    /**
     * The queue is keyed by recipient, so fetches for the same recipient never run side by side.
     */
    constructor(recipientId: RecipientId) : this(
        Parameters.Builder()
            .addConstraint("NetworkConstraint")
            .setQueue("LinkSocialProfileFetchJob:${recipientId.serialize()}")
            .setLifespan(TimeUnit.DAYS.toMillis(1))
            .setMaxAttempts(5)
            .build(),
        recipientId,
    )

    override fun serialize(): Data = Data.Builder().putString(KEY_RECIPIENT, recipientId.serialize()).build()

    override fun getFactoryKey(): String = KEY

    override fun onRun() {
        LinkRecipientProfileRepository().fetchAndApplyBlocking(recipientId)
        // Skipped when the fetch throws, which keeps the claim held while a retry is pending.
        LinkProfileFetch.markDone(recipientId)
    }

    /**
     * Any other exception ends the job, and onFailure then releases the claim.
     */
    override fun onShouldRetry(e: Exception): Boolean = e is IOException

    override fun onFailure() {
        LinkProfileFetch.markDone(recipientId)
    }

    class Factory : Job.Factory<LinkSocialProfileFetchJob> {
        override fun create(parameters: Parameters, data: Data): LinkSocialProfileFetchJob =
            LinkSocialProfileFetchJob(parameters, RecipientId.from(data.getString(KEY_RECIPIENT)))
    }

    companion object {
        const val KEY = "LinkSocialProfileFetchJob"
        private const val KEY_RECIPIENT = "recipient_id"
    }
}
