/*
 * Fetches and applies profile cards for a list of recipients in one job, then releases each
 * recipient's claim in LinkProfileFetch. The job waits for network and is retried on IOException
 * up to five times within a day. The claims are released whether the run succeeds or the job
 * finally fails.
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
 * Fetches the LINK account cards of a batch of recipients (at most
 * LinkRecipientProfileRepository.BATCH_SIZE_LIMIT) in one request and applies them. The batch's
 * in-flight claims are released when the job ends.
 */
class LinkSocialProfileBatchFetchJob private constructor(
    parameters: Parameters,
    private val recipientIds: List<RecipientId>,
) : BaseJob(parameters) {

    /**
     * A single fixed queue, so batch jobs run one at a time.
     */
    constructor(recipientIds: List<RecipientId>) : this(
        Parameters.Builder()
            .addConstraint("NetworkConstraint")
            .setQueue(QUEUE)
            .setLifespan(TimeUnit.DAYS.toMillis(1))
            .setMaxAttempts(5)
            .build(),
        recipientIds,
    )

    /**
     * Ids are joined with commas. An empty list gives "", which Factory splits to [""] and then
     * filters back to an empty list.
     */
    override fun serialize(): Data =
        Data.Builder().putString(KEY_RECIPIENTS, recipientIds.joinToString(",") { it.serialize() }).build()

    override fun getFactoryKey(): String = KEY

    override fun onRun() {
        LinkRecipientProfileRepository().fetchAndApplyBatchBlocking(recipientIds)
        // Reached only when the fetch did not throw. After a throw the claims stay held for the
        // retry, and onFailure releases them if the job gives up.
        recipientIds.forEach(LinkProfileFetch::markDone)
    }

    /**
     * Only IOException retries; other exceptions fail at once and reach onFailure.
     */
    override fun onShouldRetry(e: Exception): Boolean = e is IOException

    override fun onFailure() {
        recipientIds.forEach(LinkProfileFetch::markDone)
    }

    class Factory : Job.Factory<LinkSocialProfileBatchFetchJob> {
        override fun create(parameters: Parameters, data: Data): LinkSocialProfileBatchFetchJob =
            LinkSocialProfileBatchFetchJob(
                parameters,
                data.getString(KEY_RECIPIENTS).split(",").filter { it.isNotEmpty() }.map { RecipientId.from(it) },
            )
    }

    companion object {
        const val KEY = "LinkSocialProfileBatchFetchJob"
        private const val QUEUE = "LinkSocialProfileBatchFetchJob"
        private const val KEY_RECIPIENTS = "recipient_ids"
    }
}
