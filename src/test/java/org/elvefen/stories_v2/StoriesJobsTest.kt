/*
 * Tests the story features J1 to J13 against the shared stub with two accounts, me and author,
 * that follow each other. signIn switches which account the app acts as. Most tests publish a text
 * story as the author through StoryUploadViewModel, switch to me, drive view models from Koin and
 * wait with until for the change in the stub. Some open MainActivity, StoriesSettingsActivity or
 * StoryUploadActivity and read their views or Compose semantics. The J9 paging test subclasses
 * StoryPeopleListViewModel so that channels decide what each page fetch and row action returns.
 */
package org.elvefen.stories_v2

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import backend.stub.addressBooks
import backend.stub.payments
import backend.stub.stories
import backend.stub.storyLists
import clientapi.subscriptions.v1.SubscriptionType
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.elvefen.StubJobs
import org.elvefen.StubJobs.until
import org.elvefen.StubJobs.koin
import org.elvefen.StubJobs.signIn
import org.elvefen.testing.AppOnStub
import org.elvefen.StubJobs.stub
import org.elvefen.domain.stories.model.StoryPushControl
import org.elvefen.domain.stories.model.StoryTextPayload
import org.elvefen.domain.stories.model.UserStory
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.stories_v2.notifications.StoryNotification
import org.elvefen.stories_v2.settings.StoriesSettingsActivity
import org.elvefen.stories_v2.settings.notifications.StoryNotificationPreferences
import org.elvefen.stories_v2.settings.notifications.StoryNotificationsViewModel
import org.elvefen.stories_v2.settings.people.StoryPeopleListViewModel
import org.elvefen.stories_v2.settings.people.StoryPeoplePage
import org.elvefen.stories_v2.settings.people.StoryPersonUi
import org.elvefen.stories_v2.settings.people.StoryPeopleUiState
import org.elvefen.stories_v2.settings.people.hidden.HiddenStoriesViewModel
import org.elvefen.stories_v2.settings.people.mutednotify.MutedNotifyViewModel
import org.elvefen.stories_v2.settings.people.notify.NotifyAuthorsViewModel
import org.elvefen.stories_v2.tray.StoryTrayView
import org.elvefen.stories_v2.upload.StoryUploadStatus
import org.elvefen.stories_v2.upload.StoryUploadStore
import org.elvefen.stories_v2.viewmodel.StoriesFeedViewModel
import org.elvefen.stories_v2.viewmodel.StoriesViewerViewModel
import org.elvefen.stories_v2.viewmodel.StoryUploadViewModel
import org.elvefen.stories_v2.viewmodel.StoryViewersViewModel
import org.elvefen.stories_v2.viewmodel.ViewersUiState
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.thoughtcrime.securesms.MainActivity
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.thoughtcrime.securesms.mediasend.Media
import org.thoughtcrime.securesms.recipients.Recipient

/** Jobs J1, J2, J3, J4, J5, J6, J9, J10, J11, J12, J13 through the ViewModels the app gets from Koin, against the stub. */
@RunWith(RobolectricTestRunner::class)
class StoriesJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }
  /**
   * JUnit builds a new instance for each test and nextId makes each number new, so every test gets
   * a fresh pair and segment() finds only that test's story.
   */
  private val me = signIn("+99365${stub.nextId()}", "Me")
  private val author = signIn("+99365${stub.nextId()}", "Author")

  init {
    // Contacts: each follows the other (the upload screen's default audience).
    me.following += author.id
    author.following += me.id
  }

  /** The author publishes a text story through the upload screen's ViewModel (J10). */
  private fun publishAsAuthor() {
    signIn(author)
    koin<StoryUploadViewModel>().publishText(StoryTextPayload("hi"))
    // The story counts as published once any upload in the store reaches Published.
    until { koin<StoryUploadStore>().uploads.value.any { it.status is StoryUploadStatus.Published } }
  }

  /**
   * single throws when the author has no segment or more than one, so each test publishes at most
   * once.
   */
  private fun segment() = stub.stories.segments.single { it.authorId == author.id }

  /**
   * The reel is loaded as page 0 of the viewer.
   */
  private fun openInViewer(reel: UserStory) = koin<StoriesViewerViewModel>().apply { onPageSelected(0, reel) }

  /** Watched a moment (the view is recorded off the main thread), then closed. */
  private fun watchAndClose(reel: UserStory) = openInViewer(reel).also { Thread.sleep(1000) }.onCleared()

  private fun reelOfAuthor(): UserStory = runBlocking { koin<StoriesFeedViewModel>().loadReel(author.id.toString()) }

  /**
   * Starts the list and waits until it leaves Loading, then returns the listed people's ids in
   * order.
   */
  private fun StoryPeopleListViewModel.listed(): List<String> {
    start()
    until { state.value.phase != StoryPeopleUiState.Phase.Loading }
    return state.value.people.map { it.id }
  }

  @Test
  fun J1_the_main_screens_tray_rings_a_contacts_story_and_a_tap_opens_it() {
    publishAsAuthor()
    signIn(me)
    SignalStore.account().isRegistered = true
    // setup takes the activity through create, start and resume.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Exactly one StoryTrayView must be a direct child of the main list's root.
    val tray = main.findViewById<ViewGroup>(R.id.main_list_root).children.filterIsInstance<StoryTrayView>().single()
    until { tray.ringBoundsForAuthor(author.id.toString()) != null }
    // Ring 0 is the user's own, so the author's ring is 1.
    tray.onRingTap!!(1) // 0 is the own ring
    // peekNextStartedActivity leaves the intent in place, so until can check it again.
    until { shadowOf(main).peekNextStartedActivity()?.component?.className == StoriesViewerActivity::class.java.name }
  }

  @Test
  fun J10_J2_a_published_text_story_is_in_a_followers_tray_until_watched() = runBlocking {
    publishAsAuthor()
    signIn(me)
    val feed = koin<StoriesFeedViewModel>()
    // The tray must hold exactly one entry, the author's, marked unseen.
    val entry = feed.loadTray(true).single()
    assertTrue(entry.author.id == author.id.toString() && entry.hasUnseen)
    watchAndClose(feed.loadReel(entry.author.id))
    // The view must reach the stub before the tray is reloaded, or hasUnseen could still be true.
    until { segment().views.containsKey(me.id) }
    assertFalse(feed.loadTray(true).single().hasUnseen)
  }

  /** Not uploaded here: TusUploadManager takes only https with a DNS host, and the stub is http on 127.0.0.1. */
  @Test
  fun J10_a_photo_story_is_announced_and_its_upload_queued() {
    signIn(author)
    val photo = File(RuntimeEnvironment.getApplication().cacheDir, "story.png").apply {
      // Writes a blank 64 by 64 PNG to the cache directory as the photo to publish.
      outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    koin<StoryUploadViewModel>().publish(listOf(Media(Uri.fromFile(photo), "image/png")))
    until { koin<StoryUploadStore>().uploads.value.isNotEmpty() }
    // The stub's media values are pairs whose first element is the owner; exactly one must be the
    // author's.
    assertEquals(1, stub.stories.media.values.count { it.first == author.id })
  }

  @Test
  fun J3_liking_in_the_viewer_reaches_the_story() {
    publishAsAuthor()
    signIn(me)
    val reel = reelOfAuthor()
    // Likes the reel's only segment.
    openInViewer(reel).toggleLike(reel.segments.single().id, true)
    until { me.id in segment().likes }
  }

  @Test
  fun J4_a_reaction_in_the_viewer_lands_in_the_authors_chat() {
    publishAsAuthor()
    signIn(me)
    SignalStore.account().isRegistered = true
    openInViewer(reelOfAuthor()).sendReaction("\uD83D\uDD25")
    val chat = Recipient.external(RuntimeEnvironment.getApplication(), author.uuid).id
    // Looks up the one-to-one thread with the author's recipient and waits until its body is the
    // reaction that was sent.
    until { SignalDatabase.threads.getThreadRecord(SignalDatabase.threads.getThreadIdIfExistsFor(chat))?.body == "\uD83D\uDD25" }
  }

  @Test
  fun J5_viewers_list_is_locked_until_the_author_is_premium() {
    publishAsAuthor()
    signIn(me)
    watchAndClose(reelOfAuthor())
    until { segment().views.isNotEmpty() }
    signIn(author)
    val viewers = koin<StoryViewersViewModel>().apply { load(segment().id) }
    until { viewers.state.value.phase != ViewersUiState.Phase.Loading }
    // Without premium the list is locked, yet the total count of 1 is still given.
    assertEquals(ViewersUiState.Phase.Locked to 1, viewers.state.value.let { it.phase to it.totalCount })
    stub.payments.memberships[author.id] = ConcurrentHashMap(mapOf(SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM to Instant.now().plusSeconds(3600)))
    // refreshAccess makes the view model check again after the stub grants premium.
    viewers.refreshAccess()
    until { viewers.state.value.phase == ViewersUiState.Phase.Content }
    assertEquals(listOf(me.id.toString()), viewers.state.value.viewers.map { it.id })
  }

  @Test
  fun J6_hide_my_view_holds_only_for_premium() = runBlocking {
    signIn(me)
    koin<StoriesViewerViewModel>().setHideMyView(true)
    // Without premium the setting reads back false even though true was just set.
    assertFalse(koin<StoriesViewerViewModel>().isHideMyView())
    stub.payments.memberships[me.id] = ConcurrentHashMap(mapOf(SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM to Instant.now().plusSeconds(3600)))
    // Reloading the profile lets the app learn of the membership; the earlier true then reads back
    // without being set again.
    koin<ProfileRepository>().getMyProfile(true)
    assertTrue(koin<StoriesViewerViewModel>().isHideMyView())
  }

  @Test
  fun J9_J12_muting_pushes_or_stories_of_an_author_lists_them_in_settings() {
    publishAsAuthor()
    signIn(me)
    val viewer = openInViewer(reelOfAuthor())
    // With story pushes on, the viewer's default control is MUTE, and toggling it puts the author
    // on the push-muted list.
    assertEquals(StoryPushControl.MUTE, viewer.currentPushNotify.control)
    viewer.togglePushNotify()
    until { stub.storyLists.authors["push-muted-users"]?.get(me.id)?.isNotEmpty() == true }
    assertEquals(listOf(author.id.toString()), koin<MutedNotifyViewModel>().listed())
    runBlocking { koin<StoriesFeedViewModel>().hideAuthor(author.id.toString()) }
    assertEquals(listOf(author.id.toString()), koin<HiddenStoriesViewModel>().listed())
  }

  @Test
  fun J9_a_failed_row_action_brings_back_only_its_row_and_a_reload_frees_paging() {
    // The channels are unlimited, so trySend never fails and each value waits until the view model
    // receives it.
    val pages = Channel<StoryPeoplePage>(Channel.UNLIMITED)
    val actions = Channel<Boolean>(Channel.UNLIMITED)
    val vm = object : StoryPeopleListViewModel() {
      override suspend fun fetchPage(cursor: String?) = pages.receive()
      override suspend fun performAction(person: StoryPersonUi) = actions.receive()
    }
    // Each page lists people under their own ids and names and carries the cursor "next".
    fun page(vararg ids: String) = StoryPeoplePage(ids.map { StoryPersonUi(it, it, null, null) }, "next", true)
    // Booleans go to the action channel and pages to the page channel; idling the main looper then
    // lets the view model's coroutines take them and update state before the asserts run.
    fun answer(vararg sent: Any) { sent.forEach { if (it is Boolean) actions.trySend(it) else pages.trySend(it as StoryPeoplePage) }; shadowOf(Looper.getMainLooper()).idle() }
    vm.start(); answer(page("a", "b", "c"))
    val (a, b) = vm.state.value.people
    // The actions receive in the order they were called, so a gets false and b gets true: b leaves
    // the list and only a comes back.
    vm.onAction(a); vm.onAction(b); answer(false, true) // a fails, b goes
    assertEquals(listOf("a", "c"), vm.state.value.people.map { it.id })
    // loadMore waits on the page channel and retry starts a reload; after page d is taken, no
    // load-more may still be marked as running.
    vm.loadMore(); vm.retry(); answer(page("d")) // the reload cancels the next page
    assertFalse(vm.state.value.loadingMore)
  }

  @Test
  fun J12_with_story_pushes_off_a_favourite_author_is_listed_to_notify() {
    publishAsAuthor()
    signIn(me)
    // With story pushes off, the viewer's control becomes FAVORITE instead of MUTE, and toggling
    // it puts the author on the favourites list.
    koin<StoryNotificationsViewModel>().setEnabled(false)
    until { stub.storyLists.pushEnabled[me.id] == false }
    val viewer = openInViewer(reelOfAuthor())
    assertEquals(StoryPushControl.FAVORITE, viewer.currentPushNotify.control)
    viewer.togglePushNotify()
    until { stub.storyLists.authors["push-favorite-users"]?.get(me.id)?.isNotEmpty() == true }
    assertEquals(listOf(author.id.toString()), koin<NotifyAuthorsViewModel>().listed())
  }

  @Test
  fun J12_the_settings_screen_shows_story_pushes_off() {
    koin<StoryNotificationPreferences>().setEnabled(false)
    val opened = shadowOf(AppOnStub.settingsEntry(R.string.preferences__stories)).nextStartedActivity
    val screen = Robolectric.buildActivity(StoriesSettingsActivity::class.java, opened).setup().get()
    Screen.settle(320)
    val texts = mutableListOf<String>()
    // walk gathers the Text of a semantics node and its children, depth first; find searches the
    // view tree for Compose roots and walks each one.
    fun walk(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }; n.children.forEach(::walk) }
    fun find(v: View) { if (v is RootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode); if (v is ViewGroup) v.children.forEach(::find) }
    find(screen.window.decorView)
    val off = screen.getString(R.string.story_settings_off)
    // The value is expected to be the text right after the notifications label. If the label is
    // missing, indexOf gives -1 and the lookup reads the first text instead.
    assertEquals(off, texts.getOrNull(texts.indexOf(screen.getString(R.string.story_settings_notifications)) + 1))
  }

  @Test
  fun J13_a_tapped_story_push_opens_the_viewer_on_that_story() {
    SignalStore.account().isRegistered = true
    // The link uses the notification's deep-link path with the subtype liked and the story id 42.
    val link = Uri.parse("https://app.example${StoryNotification.DEEPLINK_PATH}?subtype=liked&story_id=42")
    val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
    val opened = shadowOf(main).nextStartedActivity
    assertEquals(StoriesViewerActivity::class.java.name, opened.component?.className)
    // The viewer must open on segment 42 as the user's own story, with its viewers shown.
    assertEquals(StoryLaunchSource.FromSelf(segmentId = "42", showViewers = true), StoryLaunchSource.fromBundle(opened.extras))
  }

  /** As a premium member, opens a text story's audience sheet and its editor for a new list. */
  private fun openNewListEditor(): Application = runBlocking {
    // The audience-list editor is opened as a premium member, with the profile reloaded so the app
    // knows of it.
    stub.payments.memberships[me.id] = ConcurrentHashMap(mapOf(SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM to Instant.now().plusSeconds(3600)))
    koin<ProfileRepository>().getMyProfile(true)
    val app = RuntimeEnvironment.getApplication()
    ShadowChoreographer.setPaused(true)
    Robolectric.buildActivity(StoryUploadActivity::class.java,
      StoryUploadActivity.newIntent(app, StoryUploadActivity.Args(textPayload = StoryTextPayload("hi")))).setup()
    Screen.settle()
    Screen.tap(app.getString(R.string.story_audience_list))
    Screen.tap(app.getString(R.string.story_lists_new))
    // The application is returned so that callers can look up the same string resources.
    app
  }

  @Test
  fun J11_a_list_made_in_the_audience_sheet_holds_the_contacts_picked_there() = runBlocking {
    signIn(me)
    // Adding the author to the address book is what lets the editor offer that contact.
    stub.addressBooks.of(me) += author.id
    val app = openNewListEditor()
    // On failure the message shows the texts that were on the screen.
    assertTrue(Screen.texts().toString(), Screen.until { Screen.shows("Author") })
    Screen.tap("Author")
    // The name field is the first of the sheet's two (the search field is the other).
    Screen.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!(AnnotatedString("Family"))
    Screen.settle()
    Screen.tap(app.getString(R.string.story_lists_save))
    // The saved list must belong to the user, carry the name typed in and hold exactly the author.
    until { stub.storyLists.audienceLists.values.any { it.ownerId == me.id && it.name == "Family" && it.members == listOf(author.id) } }
  }

  @Test
  fun J11_a_contact_searched_in_the_list_editor_is_found_on_a_later_page() = runBlocking {
    signIn(me)
    // Contacts come 20 a page by id, so the one searched for is on the third page.
    for (name in List(44) { "Friend $it" } + "Zed") stub.addressBooks.of(me) += stub.createUser("+99366${stub.nextId()}", name).first.id
    openNewListEditor()
    // Waits until the first page has shown, with Friend 0 on it.
    assertTrue(Screen.texts().toString(), Screen.until { Screen.shows("Friend 0") })
    Screen.type("Zed")
    // The search must find Zed although only the first page has been loaded.
    assertTrue(Screen.until { Screen.nodes().any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Zed" } == true } })
  }
}
