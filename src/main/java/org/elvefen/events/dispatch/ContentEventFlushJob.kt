package org.elvefen.events.dispatch

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.thoughtcrime.securesms.jobmanager.Data
import org.thoughtcrime.securesms.jobmanager.Job
import org.thoughtcrime.securesms.jobmanager.impl.NetworkConstraint
import org.thoughtcrime.securesms.jobs.BaseJob

/**
 * Sends what the content-events outbox holds, once the network is there. It waits for the send
 * attempt (at most [FLUSH_TIMEOUT_MS]), not for delivery; events the server doesn't take stay
 * queued for the dispatcher's own retries.
 */
class ContentEventFlushJob private constructor(
    parameters: Parameters,
    private val dispatcher: EventDispatcher,
) : BaseJob(parameters) {

    constructor(dispatcher: EventDispatcher) : this(
        Parameters.Builder()
            .addConstraint(NetworkConstraint.KEY)
            .setQueue(KEY)
            .setMaxAttempts(1)
            .setLifespan(TimeUnit.DAYS.toMillis(1))
            .build(),
        dispatcher,
    )

    override fun serialize(): Data = Data.EMPTY

    override fun getFactoryKey(): String = KEY

    override fun onRun() {
        runBlocking { dispatcher.flushAndAwait(reason = "job", timeoutMs = FLUSH_TIMEOUT_MS) }
    }

    override fun onShouldRetry(e: Exception): Boolean = false

    override fun onFailure() = Unit

    class Factory(private val dispatcher: EventDispatcher) : Job.Factory<ContentEventFlushJob> {
        override fun create(parameters: Parameters, data: Data): ContentEventFlushJob =
            ContentEventFlushJob(parameters, dispatcher)
    }

    companion object {
        const val KEY = "ContentEventFlushJob"

        private val FLUSH_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(20)
    }
}
