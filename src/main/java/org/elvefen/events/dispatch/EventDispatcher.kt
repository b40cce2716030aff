/*
 * Collects content analytics events, stores them in an outbox and sends them to the server in
 * batches. Callers only put commands into a bounded channel. One worker coroutine, started once by
 * start, reads those commands, writes rows to the outbox, runs flushes and arms a single timer
 * that feeds a Flush back into the same channel. The counters queued, consecutiveFailures and
 * backoffUntilElapsedMs live only on that worker. Transport outcomes decide whether rows are
 * deleted, requeued with a delay or held back by a device-wide backoff.
 */
package org.elvefen.events.dispatch

import android.os.SystemClock
import clientapi.events.v1.ContentEvent
import clientapi.events.v1.ContentEventType
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.elvefen.events.ContentEventValidator
import org.elvefen.events.EventsFeatureFlags
import org.elvefen.events.EventsStats
import org.elvefen.events.outbox.ContentEventEntity
import org.elvefen.events.outbox.EventOutbox
import org.elvefen.events.transport.EventsTransport
import org.elvefen.events.transport.IngestOutcome
import org.elvefen.events.util.ClockSkewStore
import org.signal.core.util.logging.Log

/**
 * Pipeline: enqueue → worker coroutine → (outbox + timer) → transport → server.
 *
 * Single-writer rule: все записи в outbox и все транспортные вызовы идут через [worker],
 * `limitedParallelism(1)`. Вызывающие `submit/flush` только кладут [Command] в канал.
 */
class EventDispatcher internal constructor(
    private val outbox: EventOutbox,
    private val transport: EventsTransport,
    private val flags: EventsFeatureFlags,
    private val stats: EventsStats,
    private val clockSkew: ClockSkewStore,
    private val accountIdProvider: () -> String?
) {

    /**
     * Limiting IO to parallelism 1 makes the worker and every timer coroutine run one at a time,
     * so the worker-only fields need no locks. SupervisorJob keeps a failed timer or overflow-send
     * child from cancelling the command loop.
     */
    private val worker = CoroutineScope(
        SupervisorJob() + Dispatchers.IO.limitedParallelism(parallelism = 1) + CoroutineName("content-events")
    )

    /**
     * With 256 slots, trySend fails when the buffer is full instead of suspending, so the public
     * methods never block the caller.
     */
    private val commands = Channel<Command>(capacity = COMMAND_BUFFER)
    /**
     * A second call to start returns at once, so there is never more than one loop reading
     * commands.
     */
    private val started = AtomicBoolean(false)

    /** Воркер-only состояние — меняется только на потоке воркера. */
    private var queued = 0
    /**
     * Counts RetryLater outcomes in a row and picks the exponential backoff step. A Handled
     * outcome resets it to 0.
     */
    private var consecutiveFailures = 0
    /**
     * Measured on the elapsed-realtime clock, so changing the wall clock does not shorten or
     * stretch the backoff. A value of 0 means no backoff.
     */
    private var backoffUntilElapsedMs = 0L
    /**
     * Holds at most one pending timer, because armTimer and send cancel the old job first.
     */
    private var timerJob: Job? = null

    /**
     * Enqueue carries one event. Flush carries an optional ack that is completed after the send
     * attempt, whether or not it succeeded.
     */
    private sealed interface Command {
        data class Enqueue(val event: ContentEvent) : Command
        data class Flush(val reason: String, val ack: CompletableDeferred<Unit>? = null) : Command
    }

    /** Запускает воркер один раз: восстановление очереди, затем обработка команд. */
    fun start() {
        if (!started.compareAndSet(false, true)) return

        worker.launch {
            recover()
            for (command in commands) {
                try {
                    handle(command)
                } catch (e: Exception) {
                    // Воркер — единственный писатель очереди. Его смерть останавливает запись
                    // аналитики, поэтому исключение гасится здесь, после чего цикл идёт дальше.
                    Log.w(TAG, "command failed", e)
                } finally {
                    (command as? Command.Flush)?.ack?.complete(Unit)
                }
            }
        }
    }

    /** Неблокирующе: событие кладётся в канал через `trySend`. */
    fun submit(event: ContentEvent) {
        if (!flags.collecting) {
            stats.onSkippedBySampling()
            return
        }
        stats.onSubmitted()

        // Enqueue commands reach the worker in the order trySend accepts them.
        val result = commands.trySend(Command.Enqueue(event))
        if (result.isSuccess) {
            return
        }

        // Канал полон: impression отбрасывается, остальные события отправляются в канал
        // из фоновой корутины, не блокируя вызов.
        if (event.event_type == ContentEventType.CONTENT_EVENT_TYPE_IMPRESSION) {
            stats.onDroppedOnOverflow()
            return
        }

        // This child suspends until there is room in the channel, so the event may land after
        // events submitted later.
        worker.launch { commands.send(Command.Enqueue(event)) }
    }

    fun flush(reason: String) {
        // The trySend result is not checked, so when the channel is full this flush request does
        // not happen.
        commands.trySend(Command.Flush(reason = reason))
    }

    /**
     * Flush с ожиданием попытки отправки, ограниченным таймаутом. Таймаутом ограничено
     * ожидание *попытки*, а не доставка.
     */
    suspend fun flushAndAwait(reason: String, timeoutMs: Long) {
        val ack = CompletableDeferred<Unit>()
        val result = commands.trySend(Command.Flush(reason = reason, ack = ack))
        if (!result.isSuccess) {
            return
        }

        // Returns quietly on timeout as well as on completion. The caller cannot tell which one
        // happened.
        withTimeoutOrNull(timeoutMs) { ack.await() }
    }

    private suspend fun recover() {
        val recovered = outbox.recoverInFlight()
        // Pruning uses wall-clock time. The number of pruned rows is only reported to stats when
        // it is above zero.
        val pruned = outbox.prune(System.currentTimeMillis())

        if (pruned > 0) {
            stats.onPruned(pruned)
        }

        // Аккаунт мог смениться между запусками. События других аккаунтов удаляются.
        accountIdProvider()?.let { account ->
            val dropped = outbox.dropOtherAccounts(account)
            // Without an account, queued stays 0 and no startup timer is armed.
            queued = outbox.queuedCount(account)
            if (dropped > 0) {
                Log.i(TAG, "dropped $dropped events of other accounts")
            }
        }

        Log.i(TAG, "start: queued=$queued recovered=$recovered pruned=$pruned")
        if (queued > 0) {
            armTimer(IDLE_DELAY_MS, reason = "startup")
        }
    }

    private suspend fun handle(command: Command) {
        when (command) {
            is Command.Flush -> send(command.reason)
            is Command.Enqueue -> {
                // Собираем короткий burst в батч, чтобы запись в outbox была одна.
                val burst = ArrayList<ContentEvent>(WRITE_BATCH)
                burst += command.event

                var trailingFlush: Command.Flush? = null
                while (burst.size < WRITE_BATCH) {
                    // tryReceive drains only commands that are already buffered, without
                    // suspending. For example, 10 Enqueues followed by a Flush give a burst of 11
                    // events, then the Flush is handled right after the write.
                    when (val next = commands.tryReceive().getOrNull() ?: break) {
                        is Command.Enqueue -> burst += next.event
                        is Command.Flush -> {
                            trailingFlush = next
                            break
                        }
                    }
                }

                // The trailing flush runs only after persist, so the events it should cover are
                // already in the outbox.
                persist(burst)

                if (trailingFlush != null) {
                    send(trailingFlush.reason)
                    trailingFlush.ack?.complete(Unit)
                } else if (queued >= SIZE_TRIGGER) {
                    send(reason = "size")
                } else if (queued > 0) {
                    armTimer(IDLE_DELAY_MS, reason = "idle")
                }
            }
        }
    }

    private suspend fun persist(events: List<ContentEvent>) {
        // With no account, the whole burst is discarded and no stats are recorded for it.
        val accountId = accountIdProvider() ?: return

        val now = System.currentTimeMillis()
        val rows = ArrayList<ContentEventEntity>(events.size)
        for (event in events) {
            // A null result means the event passed. Any other value is the reason for rejecting
            // it, and it is only logged.
            val validation = ContentEventValidator.reject(event, now)
            if (validation != null) {
                // Невалидное событие отбрасывается до записи в очередь.
                stats.onInvalid()
                Log.w(TAG, "dropped before queueing: $validation")
                continue
            }

            // New rows start with state 0, no attempts and nextAttemptAt 0.
            rows += ContentEventEntity(
                eventId = event.event_id,
                accountId = accountId,
                occurredAtMs = event.occurred_at,
                eventType = event.event_type.value,
                payload = event.encode(),
                state = 0,
                attemptCount = 0,
                nextAttemptAt = 0,
                createdAt = now
            )
        }

        outbox.write(rows)
        // queued counts only the rows actually written, not rejected events.
        queued += rows.size
        stats.onWritten(rows.size)
    }

    /**
     * До [MAX_BATCHES_PER_FLUSH] батчей за флаш. Остаток доотправляется по таймеру
     * через [IDLE_DELAY_MS].
     */
    private suspend fun send(reason: String) {
        // Флаш отменяет ожидающий таймер.
        timerJob?.cancel()
        timerJob = null

        if (!flags.enabled) {
            return
        }

        val accountId = accountIdProvider() ?: return

        val sendNowMs = SystemClock.elapsedRealtime()
        if (sendNowMs < backoffUntilElapsedMs) {
            armTimer(backoffUntilElapsedMs - sendNowMs, reason = "backoff")
            return
        }

        // At most 5 batches of up to 100 rows, so up to 500 events per flush.
        repeat(MAX_BATCHES_PER_FLUSH) {
            val nowMs = System.currentTimeMillis()
            // takeBatch gets the wall-clock time, which it presumably uses to skip rows whose
            // retry time has not yet come.
            val batch = outbox.takeBatch(accountId, nowMs, BATCH_LIMIT)
            if (batch.isEmpty()) {
                // Все готовые к отправке события доставлены.
                queued = 0
                return
            }

            // False means RetryLater, which has already armed its own retry timer, so the loop
            // stops without a continue timer.
            if (!sendBatch(batch, reason)) return
            // A batch shorter than 100 means nothing ready is left, so the loop stops without
            // resetting queued.
            if (batch.size < BATCH_LIMIT) return
        }

        // Лимит батчей за флаш исчерпан — остаток уйдёт по таймеру.
        armTimer(IDLE_DELAY_MS, reason = "continue")
    }

    private suspend fun sendBatch(batch: List<ContentEventEntity>, reason: String): Boolean {
        // Keyed by eventId, which keeps the order of the batch. A duplicate id keeps only the last
        // decoded payload.
        val events = LinkedHashMap<String, ContentEvent>(batch.size)
        val corruptIds = ArrayList<String>()

        for (row in batch) {
            val decoded = runCatching { ContentEvent.ADAPTER.decode(row.payload) }.getOrNull()
            if (decoded != null) {
                events[row.eventId] = decoded
            } else {
                corruptIds += row.eventId
            }
        }

        if (corruptIds.isNotEmpty()) {
            // Rows that do not decode are deleted for good and are not retried.
            outbox.delete(corruptIds)
            stats.onDroppedBatch("corrupted payload", corruptIds.size)
            queued = (queued - corruptIds.size).coerceAtLeast(0)
        }
        if (events.isEmpty()) {
            return true
        }

        val allIds = events.keys.toList()
        // Only rows that decoded are marked in-flight. recoverInFlight in recover deals with rows
        // left in that state after the process stops.
        outbox.markInFlight(allIds)

        // Локальное время отправки запроса — для калибровки сдвига часов.
        val localNowMs = System.currentTimeMillis()
        Log.i(TAG, "sending ${allIds.size} events (reason=$reason)")
        val outcome = transport.send(events.values.toList())

        when (outcome) {
            is IngestOutcome.Handled -> {
                // Калибровка сдвига часов по серверному времени ответа.
                clockSkew.update(serverTimeMs = outcome.serverTimeMs, localTimeMsAtSend = localNowMs)
                stats.onServerTime(outcome.serverTimeMs)

                // The ids in retryable are not deleted. They fall into unresolved below, together
                // with any id the server did not mention.
                val finished = outcome.accepted + outcome.terminalRejected
                outbox.delete(finished)

                // События без окончательного ответа сервера возвращаются в очередь с задержкой.
                val unresolved = allIds.filterNot { it in finished }
                if (unresolved.isNotEmpty()) {
                    // Each call rearms the shared timer for 30 seconds, which replaces any sooner
                    // timer.
                    outbox.requeue(unresolved, System.currentTimeMillis() + ITEM_RETRY_DELAY_MS)
                    armTimer(ITEM_RETRY_DELAY_MS, reason = "unresolved")
                }

                stats.onAccepted(outcome.accepted.size)
                stats.onRejectedTerminal(outcome.terminalRejected.size)
                stats.onRejectedRetryable(outcome.retryable.size)
                stats.onAnomalies(outcome.anomalies.size)

                // Rows being requeued still count in queued. Only deleted rows are subtracted, and
                // the clamp keeps the count from going below 0.
                queued = (queued - finished.size).coerceAtLeast(0)
                consecutiveFailures = 0
                backoffUntilElapsedMs = 0
                return true
            }

            is IngestOutcome.RetryLater -> {
                // A server hint takes priority and does not raise consecutiveFailures. Otherwise
                // the counter is raised before it is used, so the first failure gets the 1-second
                // base.
                val delayMs = outcome.retryAfterMs ?: backoffDelayMs(++consecutiveFailures)
                outbox.requeue(allIds, System.currentTimeMillis() + delayMs)
                // Blocks every later send call, not just these rows, until the delay has passed.
                backoffUntilElapsedMs = SystemClock.elapsedRealtime() + delayMs

                stats.onNetworkFailure(outcome.reason)
                Log.w(TAG, "retry in ${delayMs}ms: ${outcome.reason}")

                armTimer(delayMs, reason = "retry")
                return false
            }

            is IngestOutcome.DropBatch -> {
                // The whole decoded batch is deleted without retry and counted as dropped with the
                // transport's reason.
                outbox.delete(allIds)
                stats.onDroppedBatch(outcome.reason, allIds.size)
                queued = (queued - allIds.size).coerceAtLeast(0)

                Log.w(TAG, "dropped ${allIds.size} events: ${outcome.reason}")
                return true
            }
        }
    }

    /**
     * Canceling first keeps one timer. Because trySend is used, a flush raised while the channel
     * is full is lost.
     */
    private fun armTimer(delayMs: Long, reason: String) {
        timerJob?.cancel()
        timerJob = worker.launch {
            delay(delayMs)
            commands.trySend(Command.Flush(reason = reason))
        }
    }

    private fun backoffDelayMs(failures: Int): Long {
        // Экспоненциальный рост с потолком и jitter до +25%, чтобы устройства
        // не ретраились строго одновременно.
        val capped = (BASE_BACKOFF_MS shl (failures - 1).coerceIn(0, 8)).coerceAtMost(MAX_BACKOFF_MS)
        // The jitter is drawn from 0 to capped/4 inclusive. With failures=3, capped is 1000 shl 2
        // = 4000 ms, so the result is 4000–5000 ms. The shift stops at 8, so with failures≥9
        // capped is 256000 ms, plus up to 64000 ms of jitter.
        return capped + Random.nextLong(capped / 4 + 1)
    }

    companion object {
        private const val TAG = "ContentEvents"

        private const val COMMAND_BUFFER = 256
        private const val WRITE_BATCH = 64
        private const val BATCH_LIMIT = 100
        /**
         * Set below BATCH_LIMIT of 100, so a flush triggered by size usually fits into one batch.
         */
        private const val SIZE_TRIGGER = 50
        private const val MAX_BATCHES_PER_FLUSH = 5

        /**
         * Idle delay after enqueue, at startup and when a flush hits its batch limit.
         */
        private val IDLE_DELAY_MS = TimeUnit.SECONDS.toMillis(45)
        private val BASE_BACKOFF_MS = TimeUnit.SECONDS.toMillis(1)
        private val MAX_BACKOFF_MS = TimeUnit.MINUTES.toMillis(5)

        /**
         * Задержка повторной отправки событий, по которым сервер не дал окончательного ответа.
         */
        private val ITEM_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(30)
    }
}
