/*
 * Runs the outbox DAO against an in-memory Room database to check its queue rules. takeBatch
 * returns one account's queued events in time order and skips in-flight events and retries that
 * are not yet due. requeue raises the attempt count, and recoverInFlight puts in-flight events
 * back in the queue. prune, deleteOtherAccounts and delete remove rows.
 */
package org.elvefen.events.outbox

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The outbox queue's claim, retry and prune rules through EventsDatabase_Impl. */
@RunWith(RobolectricTestRunner::class)
class EventsDatabaseTest {
  /**
   * A new in-memory database is built for each test instance and closed after each test, so tests
   * share no rows. Main-thread queries are allowed because the DAO is called from runBlocking on
   * the test thread.
   */
  private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), EventsDatabase::class.java)
    .allowMainThreadQueries()
    .build()
  private val dao = db.contentEventDao()

  @After fun close() = db.close()

  /**
   * Events default to account a, and the at value fills both the second and the last time field.
   */
  private fun event(id: String, at: Long, account: String = "a") =
    ContentEventEntity(id, account, at, 1, byteArrayOf(1, 2), EventState.QUEUED, 0, 0L, at)

  @Test
  fun batchesAreClaimedRequeuedAndRecovered() = runBlocking {
    dao.insertAll(listOf(event("e2", 20), event("e1", 10), event("x", 5, account = "b")))
    // e1 at 10 comes before e2 at 20 even though it was inserted after it. x belongs to account b
    // and is left out.
    assertEquals(listOf("e1", "e2"), dao.takeBatch("a", nowMs = 100, limit = 10).map { it.eventId })

    dao.markInFlight(listOf("e1", "e2"))
    assertEquals(0, dao.takeBatch("a", 100, 10).size)

    dao.requeue(listOf("e1"), nextAttemptAtMs = 500)
    // At time 100, e1's retry time of 500 is not due yet. At 500 it is due, and its attemptCount
    // is raised to 1.
    assertEquals(0, dao.takeBatch("a", 100, 10).size)
    val retried = dao.takeBatch("a", 500, 10).single()
    assertEquals(1, retried.attemptCount)

    // Only e2 is still in flight, so one row is recovered and both events are queued again.
    assertEquals(1, dao.recoverInFlight())
    assertEquals(listOf("e1", "e2"), dao.takeBatch("a", 500, 10).map { it.eventId })
  }

  @Test
  fun pruneAndOtherAccounts() = runBlocking {
    dao.insertAll(listOf(event("old", 1), event("new", 50), event("x", 60, account = "b")))
    // Only old, at 1, is below the threshold of 10. new, at 50, stays.
    assertEquals(1, dao.prune(thresholdMs = 10))
    // x is account b's only row. After this, new is deleted and account a has nothing queued.
    assertEquals(1, dao.deleteOtherAccounts("a"))
    dao.delete(listOf("new"))
    assertEquals(0, dao.countQueued("a"))
  }
}
