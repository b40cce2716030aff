/*
 * Tests the report-category caching of ComplaintRepository and UserBlockRepository against an
 * in-memory Room database and a Retrofit SocialV2Api. The API's OkHttp interceptor answers every
 * call itself. It counts the calls and picks a body by the status field and the path, so a test
 * can tell a cache hit (count unchanged) from a refetch. Expiry is forced by writing rows back
 * through reportCategoryDao with a past expire time, which makes the next read go to the server.
 */
package org.elvefen.report

import androidx.room.Room
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.elvefen.base.exceptions.InternalServerErrorException
import org.elvefen.block.repository.UserBlockRepository
import org.elvefen.data.local.database.SocialDatabase
import org.elvefen.report.repository.ComplaintRepository
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.UserReportCategory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Jobs O1/O2: report categories are fetched once, kept six hours in Room, and fetched again after. */
@RunWith(RobolectricTestRunner::class)
class ComplaintRepositoryTest {
  /**
   * JUnit builds a new instance for each test, so each test gets an empty database. Main-thread
   * queries are allowed because the repositories are called straight from the test thread.
   */
  private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SocialDatabase::class.java)
    .allowMainThreadQueries()
    .build()
  /**
   * requests is the number of calls that reached the interceptor, and status is the HTTP code
   * every answer carries.
   */
  private var requests = 0
  private var status = 200

  private val api = Retrofit.Builder()
    .baseUrl("http://127.0.0.1/")
    .client(OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
      requests++
      val body = when {
        // Any status other than 200 takes precedence over the path and gets an error message body.
        status != 200 -> """{"message":"down"}"""
        // The all-categories path gets a list with one category that has one sub. Every other
        // path, including the user report categories, gets the object form holding category 5.
        chain.request().url.encodedPath == "/api/v1/report/categories/all" -> """[{"id":1,"name":"Spam","subs":[{"id":11,"name":"Ads"}]}]"""
        else -> """{"categories":[{"id":5,"name":"Fraud"}]}"""
      }
      // chain.proceed is never called, so no connection is made to the base URL; the response is
      // built with the original request attached.
      Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("")
        .body(body.toResponseBody("application/json".toMediaType())).build()
    }).build())
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(SocialV2Api::class.java)

  private val repository = ComplaintRepository(api, db)

  @After fun close() = db.close()

  @Test
  fun categoriesAreCachedUntilTheyExpire() {
    assertEquals(listOf("Spam"), repository.getComplaintCategories(3).map { it.name })
    // The second call is answered from Room, so the request count stays at one.
    assertEquals(listOf("Spam"), repository.getComplaintCategories(3).map { it.name })
    assertEquals(1, requests)

    val cached = db.reportCategoryDao().getByTypeList(3)
    // expire is in epoch seconds and must be more than five hours ahead; with now at 1,000,000 s,
    // for example, it must be above 1,018,000.
    assertTrue(cached.first().expire > System.currentTimeMillis() / 1000 + 5 * 60 * 60)
    // Setting expire one second before now makes the row stale, so the next call fetches again.
    db.reportCategoryDao().update(cached.first().apply { expire = System.currentTimeMillis() / 1000 - 1 })
    repository.getComplaintCategories(3)
    assertEquals(2, requests)
  }

  @Test
  fun typesSharingCategoryIdsAreCachedApart() {
    repository.getComplaintCategories(3)
    // Types 1 and 3 both receive category id 1. The check on type 3's rows afterwards shows that
    // caching type 1 did not overwrite them.
    assertEquals(listOf("Spam"), repository.getComplaintCategories(1).map { it.name })
    assertEquals(listOf(1), db.reportCategoryDao().getByTypeList(3).map { it.id })
  }

  @Test
  fun userReportCategoriesAreRefetchedAfterTheyExpire() {
    val blockRepository = UserBlockRepository(api, db)
    assertEquals(listOf("Fraud"), blockRepository.getReportCategories().map { it.name })
    blockRepository.getReportCategories()
    assertEquals(1, requests)
    // An expire of 1 (one second after the epoch) replaces the cached row for id 5 with one that
    // is long past, so the next read must refetch.
    db.reportCategoryDao().insertUserReportCategories(listOf(UserReportCategory(5, "Fraud", expire = 1)))
    assertEquals(listOf("Fraud"), blockRepository.getReportCategories().map { it.name })
    assertEquals(2, requests)
  }

  @Test(expected = InternalServerErrorException::class)
  fun aServerErrorReachesTheCaller() {
    // The status is set before the call, so the interceptor answers 500 with a message body.
    status = 500
    repository.getComplaintCategories(1)
  }
}
