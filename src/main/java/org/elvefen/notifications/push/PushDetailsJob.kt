/*
 * Runs as a persisted job that asks PushNotifications to deliver one push for one account, then
 * decides from the PushResult whether to try again. After a restart the job is rebuilt through
 * Factory from the two strings written by serialize, so both must use the same keys. A retry is
 * signalled by throwing RetryablePushException from onRun; onShouldRetry accepts only that
 * exception and getNextRunAttemptBackoff reads its server-given delay.
 */
package org.elvefen.notifications.push

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.thoughtcrime.securesms.jobmanager.Data
import org.thoughtcrime.securesms.jobmanager.Job
import org.thoughtcrime.securesms.jobs.BaseJob

/**
 * Fetches the details of one v2 push for the account it arrived for and shows it. Network and
 * rate-limit failures are retried; every other outcome ends the job.
 */
class PushDetailsJob private constructor(
    parameters: Parameters,
    private val account: String,
    private val notificationId: String,
) : BaseJob(parameters), KoinComponent {

    /**
     * The queue name includes the account, so jobs for one account share a queue and jobs for
     * different accounts do not. Each job waits for network, lives at most one day and is tried at
     * most 10 times.
     */
    constructor(account: String, notificationId: String) : this(
        Parameters.Builder()
            .addConstraint("NetworkConstraint")
            .setLifespan(TimeUnit.DAYS.toMillis(1))
            .setMaxAttempts(10)
            .setQueue("$QUEUE:$account")
            .build(),
        account,
        notificationId,
    )

    private val pushNotifications: PushNotifications by inject()

    override fun serialize(): Data = Data.Builder()
        .putString(KEY_ACCOUNT, account)
        .putString(KEY_NOTIFICATION_ID, notificationId)
        .build()

    override fun getFactoryKey(): String = KEY

    override fun onRun() {
        // runBlocking bridges to the suspending delivery because onRun is synchronous. The lambda
        // passes isCanceled, so delivery can check whether the job was cancelled meanwhile.
        val result = runBlocking { pushNotifications.deliver(account, notificationId) { isCanceled } }
        // Only a failure whose reason is marked retryable is thrown. Success and non-retryable
        // failures return normally, and the job ends.
        if (result is PushResult.Failed && result.reason.retryable) {
            throw RetryablePushException(result.reason, result.retryAfterMs)
        }
    }

    override fun onShouldRetry(e: Exception): Boolean = e is RetryablePushException

    /**
     * A positive retryAfterMs from the server wins; for example, 30000 waits 30 s. Zero, a
     * negative value or any other exception falls back to the base job's backoff.
     */
    override fun getNextRunAttemptBackoff(pastAttemptCount: Int, exception: Exception): Long =
        if (exception is RetryablePushException && exception.retryAfterMs > 0) {
            exception.retryAfterMs
        } else {
            super.getNextRunAttemptBackoff(pastAttemptCount, exception)
        }

    /**
     * Nothing is cleaned up when the attempts or the lifespan run out.
     */
    override fun onFailure() = Unit

    private class RetryablePushException(reason: PushFailure, val retryAfterMs: Long) :
        Exception("Push details not loaded: $reason, retry after $retryAfterMs ms")

    class Factory : Job.Factory<PushDetailsJob> {
        override fun create(parameters: Parameters, data: Data): PushDetailsJob =
            PushDetailsJob(parameters, data.getString(KEY_ACCOUNT), data.getString(KEY_NOTIFICATION_ID))
    }

    companion object {
        const val KEY = "PushDetailsJob"
        private const val QUEUE = "PushDetailsJob"
        private const val KEY_ACCOUNT = "account"
        private const val KEY_NOTIFICATION_ID = "notification_id"
    }
}
