/*
 * Exercises the host's recipient and thread tables, the merging of a phone-number row into a
 * service-id row, job retries, sending from a conversation, the settings DSL and the forward
 * sheet. Before every test, setUp re-initialises ApplicationDependencies with a JobManager whose
 * only factory is CountingJob's. Work started by a click or a job finishes off the test thread.
 * For that reason several tests poll the database every 20 ms against a deadline of 5 seconds.
 * Each test then asserts the final state, so a timed-out wait surfaces as an assertion failure
 * rather than a hang.
 */
package org.thoughtcrime.securesms.host

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.jobmanager.Data
import org.thoughtcrime.securesms.jobmanager.Job
import org.thoughtcrime.securesms.jobmanager.JobManager
import org.thoughtcrime.securesms.jobs.BaseJob
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.mms.GlideApp
import org.thoughtcrime.securesms.mms.GlideRequests
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId
import org.whispersystems.signalservice.api.push.ACI
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The host's store, database, job manager and Glide entry point do what their callers expect. */
@RunWith(RobolectricTestRunner::class)
class HostClassesTest {

  private lateinit var app: Application

  @Before
  fun setUp() {
    app = RuntimeEnvironment.getApplication()
    // Re-initialised for each test, so every test gets a fresh JobManager.
    ApplicationDependencies.init(app, object : ApplicationDependencies.Provider {
      // The map links the factory key to its factory. A job read back from storage is rebuilt
      // through CountingJob.Factory under KEY.
      override fun provideJobManager() = JobManager(app, mapOf(CountingJob.KEY to CountingJob.Factory()))
    })
  }

  @Test
  fun recipientsAndThreadsAreStored() {
    val aci = ACI(UUID.randomUUID())
    val id = RecipientId.fromSidOrE164(aci.toString())
    // The same sid string must resolve to the same RecipientId every time.
    assertEquals(id, RecipientId.fromSidOrE164(aci.toString()))
    assertFalse(Recipient.resolved(id).isRegistered)
    SignalDatabase.recipients.markRegistered(id, aci)
    SignalDatabase.recipients.setSystemContactName(id, "Anna")
    assertTrue(Recipient.resolved(id).isRegistered)
    assertEquals(listOf(id), SignalDatabase.recipients.getSystemContacts())

    // -1 means that no thread exists yet for the recipient.
    assertEquals(-1L, SignalDatabase.threads.getThreadIdIfExistsFor(id))
    val threadId = SignalDatabase.threads().getOrCreateThreadIdFor(Recipient.resolved(id))
    SignalDatabase.threads.incrementUnread(threadId, 3)
    assertEquals(3L, SignalDatabase.threads.getUnreadMessageCount(threadId))
    SignalDatabase.threads.setRead(threadId, true)
    assertEquals(0L, SignalDatabase.threads.getUnreadMessageCount(threadId))
    // The thread record's date must take the 42 passed here.
    SignalDatabase.threads.updateSnippet(threadId, "hi", null, 42L, 0L, true)
    assertEquals(42L, SignalDatabase.threads.getThreadRecord(threadId)?.date)
    // A thread id with no row gives null rather than throwing.
    assertNull(SignalDatabase.threads.getThreadRecord(threadId + 1))
  }

  @Test
  fun phoneNumberRowMergesIntoServiceIdRow() {
    val aci = ACI(UUID.randomUUID())
    val bySid = SignalDatabase.recipients.getOrInsertFromServiceId(aci)
    val byPhone = SignalDatabase.recipients.getOrInsertFromE164("+15550102")
    SignalDatabase.recipients.setProfileSharing(byPhone, true)
    val thread = SignalDatabase.threads.getOrCreateThreadIdFor(Recipient.resolved(byPhone))
    SignalDatabase.mms.insertMessage(thread, "hi", 1L)
    // Given both the aci and the phone number, the call returns the service-id row. The phone
    // row's number, its profile-sharing flag and its thread's message must now be found on that
    // row.
    assertEquals(bySid, SignalDatabase.recipients.getAndPossiblyMerge(aci, "+15550102", false))
    val merged = Recipient.resolved(bySid)
    assertEquals("+15550102", merged.requireE164())
    assertTrue(merged.isProfileSharing)
    assertEquals(listOf("hi"), SignalDatabase.mms.getMessageBodies(SignalDatabase.threads.getThreadIdIfExistsFor(bySid)))
  }

  @Test
  fun jobManagerRunsJobsAndRetries() {
    // runs and latch live in the companion object and are shared across tests, so both are reset
    // before the job is added.
    CountingJob.latch = CountDownLatch(1)
    CountingJob.runs.set(0)
    val parameters = Job.Parameters.Builder().setQueue("q").setMaxAttempts(3).build()
    // With failuresBeforeSuccess = 1 and up to 3 attempts, the first run throws IOException and is
    // retried. The second run succeeds and counts the latch down, which gives runs == 2.
    ApplicationDependencies.getJobManager().add(CountingJob(parameters, failuresBeforeSuccess = 1))
    assertTrue(CountingJob.latch.await(10, TimeUnit.SECONDS))
    assertEquals(2, CountingJob.runs.get())
    val deadline = System.currentTimeMillis() + 5000
    // The latch falls inside onRun, before the job manager has cleared the job from queue "q". So
    // the test waits separately for the queue to empty.
    while (!ApplicationDependencies.getJobManager().areQueuesEmpty(setOf("q")) && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertTrue(ApplicationDependencies.getJobManager().areQueuesEmpty(setOf("q")))
  }

  @Test
  fun conversationOpensWithDraftAndSends() {
    val id = RecipientId.fromSidOrE164("+15550100")
    val intent = org.thoughtcrime.securesms.conversation.ConversationIntents.createBuilder(app, id, -1L).withDraftText("hello").build()
    val activity = org.robolectric.Robolectric.buildActivity(org.thoughtcrime.securesms.conversation.ConversationActivity::class.java, intent).setup().get()
    // Both single() calls assume the screen holds exactly one EditText and exactly one Button.
    val composer = findAll(activity.window.decorView).filterIsInstance<android.widget.EditText>().single()
    assertEquals("hello", composer.text.toString())
    findAll(activity.window.decorView).filterIsInstance<android.widget.Button>().single().performClick()
    val deadline = System.currentTimeMillis() + 5000
    // The thread is only created after the send, so the test first waits for the thread and then
    // for its message. Both loops share one deadline.
    while (SignalDatabase.threads.getThreadIdIfExistsFor(id) == -1L && System.currentTimeMillis() < deadline) Thread.sleep(20)
    val threadId = SignalDatabase.threads.getThreadIdIfExistsFor(id)
    while (SignalDatabase.mms.getMessageBodies(threadId).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(listOf("hello"), SignalDatabase.mms.getMessageBodies(threadId))
  }

  @Test
  fun settingsDslShowsRowsAndClicks() {
    var clicked = 0
    val config = org.thoughtcrime.securesms.components.settings.configure {
      sectionHeaderPref(org.thoughtcrime.securesms.components.settings.DSLSettingsText.from("Audience"))
      clickFirstPref(title = org.thoughtcrime.securesms.components.settings.DSLSettingsText.from("Open"), onClick = { clicked++ })
      switchLastPref(title = org.thoughtcrime.securesms.components.settings.DSLSettingsText.from("Comments"), isChecked = true, onClick = {})
      dividerPref(paddingTop = 10)
    }
    val activity = org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
    activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
    val list = androidx.recyclerview.widget.RecyclerView(activity)
    list.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
    val adapter = org.thoughtcrime.securesms.util.adapter.mapping.MappingAdapter()
    list.adapter = adapter
    activity.setContentView(list)
    // Four models (header, click row, switch row, divider) should give four children once laid
    // out.
    adapter.submitList(config.toMappingModelList())
    // Idling the main looper lets the adapter's posted list update reach the RecyclerView. The
    // RecyclerView is then measured and laid out by hand at 1080×1920.
    shadowOf(Looper.getMainLooper()).idle()
    list.measure(1080, 1920); list.layout(0, 0, 1080, 1920)
    assertEquals(4, list.childCount)
    val texts = findAll(list).filterIsInstance<android.widget.TextView>().map { it.text.toString() }
    assertTrue(texts.containsAll(listOf("Audience", "Open", "Comments")))
    // Child 1 is the "Open" row, since the rows keep the order in which they were declared.
    list.getChildAt(1).performClick()
    assertEquals(1, clicked)
  }

  @Test
  fun forwardSheetSendsSharedPostToPickedChat() {
    val threadId = forwardPostToFirstChat(sendTaps = 1)
    assertEquals(listOf("Shared a post"), SignalDatabase.mms.getMessageBodies(threadId))
    // Exactly one message is tied to content id 7, the post that was forwarded.
    assertEquals(1, SignalDatabase.mms.markAllShareContentAsDeletedByContentId(7L))
  }

  @Test
  fun forwardSheetSendsOnceWhenSendIsTappedTwice() {
    val threadId = forwardPostToFirstChat(sendTaps = 2)
    // Gives a possible second send time to land before the test checks that only one body exists.
    Thread.sleep(500)
    assertEquals(listOf("Shared a post"), SignalDatabase.mms.getMessageBodies(threadId))
  }

  /** Opens the forward sheet for post 7, ticks its one chat, taps send [sendTaps] times and waits for a message there. */
  private fun forwardPostToFirstChat(sendTaps: Int): Long {
    val id = RecipientId.fromSidOrE164("+15550101")
    val threadId = SignalDatabase.threads.getOrCreateThreadIdFor(Recipient.resolved(id))
    val activity = org.robolectric.Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
    activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
    // The callback receives the built arguments and shows the sheet on the activity's fragment
    // manager.
    org.thoughtcrime.securesms.conversation.mutiselect.forward.MultiselectForwardFragmentArgs.createShareContent(7L, "s1", "anna", null, "", 1) {
      org.thoughtcrime.securesms.conversation.mutiselect.forward.MultiselectForwardFragment.showBottomSheet(activity.supportFragmentManager, it)
    }
    shadowOf(Looper.getMainLooper()).idle()
    val deadline = System.currentTimeMillis() + 5000
    // The test looks up the shown sheet by its tag.
    val sheet = activity.supportFragmentManager.findFragmentByTag("multiselect_forward") as androidx.fragment.app.DialogFragment
    val root = sheet.dialog!!.window!!.decorView
    var list = findAll(root).filterIsInstance<android.widget.ListView>().single()
    // The chats load asynchronously. The loop sleeps and idles the main looper until the list has
    // rows or the deadline passes.
    while (list.adapter.count == 0 && System.currentTimeMillis() < deadline) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    // Ticks the list's first row.
    list.setItemChecked(0, true)
    repeat(sendTaps) { findAll(root).filterIsInstance<android.widget.Button>().single().performClick() }
    // Returns the thread id even if the deadline passed, leaving the caller's assertion to catch
    // an empty thread.
    while (SignalDatabase.mms.getMessageBodies(threadId).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    return threadId
  }

  /**
   * Collects the view and all its descendants in pre-order. A non-group view yields just itself.
   */
  private fun findAll(view: android.view.View): List<android.view.View> =
    listOf(view) + ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { findAll(group.getChildAt(it)) } } ?: emptyList())

  /**
   * Each run increments the shared counter and throws IOException while the count is at most
   * failuresBeforeSuccess. For example, with a value of 1, run 1 gives 1 ≤ 1 and throws, while run
   * 2 gives 2 ≤ 1, which is false, so it counts the latch down.
   */
  class CountingJob(parameters: Parameters, private val failuresBeforeSuccess: Int) : BaseJob(parameters) {
    override fun onRun() {
      if (runs.incrementAndGet() <= failuresBeforeSuccess) throw java.io.IOException("not yet")
      latch.countDown()
    }

    // Only the IOException thrown by onRun leads to a retry. Any other exception ends the job.
    override fun onShouldRetry(e: Exception) = e is java.io.IOException
    // serialize and Factory.create round-trip the failure count under the "failures" key, so a
    // retried job keeps its threshold.
    override fun serialize(): Data = Data.Builder().putInt("failures", failuresBeforeSuccess).build()
    override fun getFactoryKey() = KEY
    override fun onFailure() = Unit

    class Factory : Job.Factory<CountingJob> {
      override fun create(parameters: Parameters, data: Data) = CountingJob(parameters, data.getInt("failures"))
    }

    companion object {
      const val KEY = "CountingJob"
      val runs = java.util.concurrent.atomic.AtomicInteger()
      /**
       * Must be assigned before any CountingJob runs. Otherwise onRun fails on the uninitialised
       * property.
       */
      lateinit var latch: CountDownLatch
    }
  }
}
