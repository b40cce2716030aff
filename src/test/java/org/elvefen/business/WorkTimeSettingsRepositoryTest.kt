/*
 * Checks that WorkTimeSettingsRepository keeps the time-zone list in Room and fetches it again
 * only after the stored expiry has passed. A local HttpServer on a free port answers the time-zone
 * path and counts its hits. Retrofit is pointed at that server, and the repository gets the
 * resulting API and an in-memory SocialDatabase. The test reads the hit count after each
 * getTimeZoneList call, backdates the row's expiry with raw SQL, and shows that exactly one
 * refetch follows. tearDown closes the database and stops the server after each test.
 */
package org.elvefen.business

import androidx.room.Room
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.elvefen.business.worktimesettings.repository.WorkTimeSettingsRepository
import org.elvefen.data.local.database.SocialDatabase
import org.elvefen.request.api.SocialV2Api
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The time-zone list is fetched once a day: served from Room until its expiry, then fetched and cached again. */
@RunWith(RobolectricTestRunner::class)
class WorkTimeSettingsRepositoryTest {
  /**
   * Counts the requests served. Each response also carries the count as "n", so each fetch returns
   * a different body.
   */
  private val fetches = AtomicInteger()
  /**
   * Port 0 lets the system pick a free port, which the Retrofit base URL reads back from
   * server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/api/v1/profile/work-time/time-zone") { exchange ->
      val body = """{"timezones":[{"name":"Asia/Ashgabat","offset":"+05:00","n":${fetches.incrementAndGet()}}]}""".toByteArray()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }
  /**
   * allowMainThreadQueries is set because the repository is called on the test thread, and Room
   * otherwise rejects queries on the main thread.
   */
  private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SocialDatabase::class.java)
    .allowMainThreadQueries()
    .build()
  private val api = Retrofit.Builder()
    .baseUrl("http://127.0.0.1:${server.address.port}")
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(SocialV2Api::class.java)
  private val repository = WorkTimeSettingsRepository(api, db)

  @After
  fun tearDown() {
    db.close()
    server.stop(0)
  }

  @Test
  fun cachedListIsUsedUntilItExpires() {
    assertEquals("Asia/Ashgabat", repository.getTimeZoneList()?.timezones?.single()?.name)
    assertEquals(1, fetches.get())
    // The second call is served from Room, so there is still only one fetch.
    repository.getTimeZoneList()
    assertEquals(1, fetches.get())

    // One second in the past, counted in epoch seconds as this update writes the expire column.
    val past = System.currentTimeMillis() / 1000 - 1
    db.openHelper.writableDatabase.execSQL("UPDATE timeZone SET expire = ?", arrayOf<Any>(past))
    // The expired row forces a second fetch.
    repository.getTimeZoneList()
    assertEquals(2, fetches.get())

    // The list fetched after the expiry is the one served from now on.
    repository.getTimeZoneList()
    assertEquals(2, fetches.get())
  }
}
