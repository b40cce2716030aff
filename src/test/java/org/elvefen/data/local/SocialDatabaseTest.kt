/*
 * Tests of the Room DAOs against a fresh in-memory SocialDatabase. JUnit makes a new test-class
 * instance for each test, so each test gets its own empty database, which is closed after it.
 * Main-thread queries are allowed because `runBlocking` runs the suspending DAO calls on the test
 * thread.
 */
package org.elvefen.data.local

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.elvefen.data.local.database.SocialDatabase
import org.elvefen.data.local.entity.SubscriptionPostEntity
import org.elvefen.domain.model.Media
import org.elvefen.domain.model.Profile
import org.elvefen.request.models.ContactsBirthdayResponse
import org.elvefen.request.models.StickerSearchHistoryData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The DAOs' SQL against the tables SocialDatabase_Impl creates. */
@RunWith(RobolectricTestRunner::class)
class SocialDatabaseTest {
  private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SocialDatabase::class.java)
    .allowMainThreadQueries()
    .build()

  @After fun close() = db.close()

  @Test
  fun feedCacheRoundTripsAndClears() = runBlocking {
    // An entity with every column set, so the round trip checks each one. `assertEquals` compares
    // it by `equals`.
    val post = SubscriptionPostEntity(
      7L, Profile(id = "42", numericId = 42, username = "anna"), "hi", "#a", listOf(Media(0, Media.TYPE_IMAGE, "1:1")),
      1_700_000_000_000L, 3, 1, 2, 0, true, false, true, 9L, true, true, false, false, null, null, null, false, 0.75f,
    )
    db.subscriptionPostDao().insertAll(listOf(post))
    assertEquals(listOf(post), db.subscriptionPostDao().getAll())
    db.subscriptionPostDao().clearAll()
    // After `clearAll`, the table must be empty.
    assertEquals(0, db.subscriptionPostDao().getAll().size)
  }

  @Test
  fun birthdaysAreKeptPerDayAndCancelled() = runBlocking {
    val dao = db.contactsBirthdayDao()
    // Each contact's id, "u"/"uuid" strings and insert day are derived from its number.
    fun contact(id: Int, day: String) = ContactsBirthdayResponse("u$id", null, null, id, "01-01", "uuid$id", null, insertedTime = day)
    dao.insertBirthdayContacts(listOf(contact(1, "01-01-2026"), contact(2, "02-01-2026")))
    // Contact 1 (01-01) and contact 2 (02-01) are already stored. After this call, the 02-01 list
    // must be contact 2 followed by the new contact 3.
    dao.insertNewContactsAndDeleteOld(listOf(contact(3, "02-01-2026")), "02-01-2026")
    assertEquals(listOf(2, 3), dao.getAllBirthdayContacts("02-01-2026").map { it.userId })
    // Cancelling by uuid must drop contact 2 from both the day's list and the single lookup.
    dao.cancelBirthdayByUUID("uuid2")
    assertEquals(listOf(3), dao.getAllBirthdayContacts("02-01-2026").map { it.userId })
    assertNull(dao.getBirthdayContactByUUID("uuid2", "02-01-2026"))
  }

  @Test
  fun stickerSearchHistoryDropsTheOldest() = runBlocking {
    val dao = db.stickerSearchDao()
    // Eleven entries with ids 1 to 11 and insert times equal to their ids. Only the ten newest
    // must remain, so id 1 goes.
    for (i in 1..11) dao.insertWithLimit(StickerSearchHistoryData(i, "t$i", "n$i", insertedTime = i.toLong()))
    // Sorted, because the DAO's return order is not what is under test.
    assertEquals((2..11).toList(), dao.getAllStickers().map { it.id }.sorted())
  }
}
