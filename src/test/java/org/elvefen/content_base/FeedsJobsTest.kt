package org.elvefen.content_base

import backend.stub.addPost
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.elvefen.content_base.state.TargetEvent
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.TargetAction
import org.elvefen.domain.model.TargetAd
import org.elvefen.reels.view_model.ReelsViewModel
import clientapi.posts.v1.PostMedia
import clientapi.posts.v1.PostMediaRendition
import clientapi.posts.v1.PostMediaType
import org.elvefen.reels.ReelsActivity
import backend.stub.targeting
import kotlinx.coroutines.runBlocking
import org.elvefen.content_base.ads.AdInteractionDispatcher
import org.elvefen.content_base.ads.AdInventory
import org.elvefen.request.models.Campaigns
import org.elvefen.posts_v2.PostActivity
import org.elvefen.domain.model.ContentSource
import android.view.View
import android.view.WindowManager
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.domain.model.ContentItem
import org.thoughtcrime.securesms.R
import org.robolectric.RuntimeEnvironment
import org.elvefen.StubJobs
import org.elvefen.StubJobs.until
import org.elvefen.StubJobs.koin
import org.elvefen.StubJobs.signIn
import org.elvefen.StubJobs.stub
import org.elvefen.testing.AppOnStub.show
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.thoughtcrime.securesms.keyvalue.SignalStore

/** G3 and K3 on the post screen; G4 reels; G12 ads, G13 a chat from an ad, against the stub. */
@RunWith(RobolectricTestRunner::class)
class FeedsJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = StubJobs.start()
    @AfterClass @JvmStatic fun stop() = stub.close()
  }

  @Test
  fun G12_a_promoted_campaign_is_served_as_an_ad_and_its_impression_and_click_reach_the_server() {
    val author = signIn("+99365100008", "U")
    val post = stub.addPost(author, "promoted")
    val campaign = stub.nextId().toLong()
    stub.targeting.postOf[campaign] = post.id
    stub.targeting.campaigns += author.id to Campaigns(campaign, type = 7, url = "https://shop.example", status = 6)
    val me = signIn("+99365100009", "U")
    val inventory = koin<AdInventory>().apply { ensureFetch() }
    until { runBlocking { inventory.awaitReady(100) } }
    val ad = runBlocking { inventory.take() }!!
    assertEquals(listOf(post.id, "$campaign", "https://shop.example"), listOf("${ad.id}", ad.target!!.campaignId, ad.target!!.extraData))
    koin<AdInteractionDispatcher>().run { dispatchImpression(ad.target!!, ad.id, 1000); dispatchClick(ad.target!!, ad.id) }
    until { stub.targeting.interactions.containsAll(listOf(Triple("impression", campaign, me.id), Triple("click", campaign, me.id))) }
  }

  @Test
  fun G13_a_send_message_ad_opens_the_chat_with_its_advertiser() {
    val advertiser = signIn("+99365100012", "U")
    signIn("+99365100013", "U")
    SignalStore.account().isRegistered = true
    val vm = koin<ReelsViewModel>(SavedStateHandle())
    val events = mutableListOf<TargetEvent>()
    vm.viewModelScope.launch { vm.targetEvent.collect { events += it } }
    vm.onTargetPressed(Post(1, target = TargetAd("1", "e13", TargetAction.SEND_MESSAGE, extraData = advertiser.uuid)))
    until { events.isNotEmpty() }
    val chat = (events.single() as TargetEvent.OpenConversation).recipient
    assertEquals(listOf(true, advertiser.phone), listOf(chat.isRegistered, chat.e164.orElse(null)))
  }

  /** Starts the screen and waits until its list shows something. */
  private fun opened(type: Class<out android.app.Activity>, intent: android.content.Intent) = show(type, intent).also { until { shown(it).isNotEmpty() } }

  @Test
  fun G4_reels_show_others_videos_only() {
    val author = signIn("+99365100010", "U")
    stub.addPost(author, "a photo")
    stub.addPost(author, "a video").medias += PostMedia(PostMediaType.POST_MEDIA_TYPE_VIDEO, 0, 720, 1280, "9:16",
      "${stub.baseUrl}/storage/none", listOf(PostMediaRendition("original", "${stub.baseUrl}/storage/none")), okio.ByteString.EMPTY)
    signIn("+99365100011", "U")
    val activity = opened(ReelsActivity::class.java, ReelsActivity.newIntent(RuntimeEnvironment.getApplication()))
    assertTrue(shown(activity).let { "a video" in it && "a photo" !in it })
  }

  /** The captions of the posts the screen's list holds (a post's caption is drawn, not a TextView). */
  private fun shown(activity: android.app.Activity) = flat(activity.findViewById<RecyclerView>(R.id.list).adapter!!)
    .filterIsInstance<PagingDataAdapter<*, *>>().flatMap { it.snapshot().items }.filterIsInstance<ContentItem>().map { it.post.description }
  private fun flat(a: RecyclerView.Adapter<*>): List<RecyclerView.Adapter<*>> = if (a is ConcatAdapter) a.adapters.flatMap(::flat) else listOf(a)

  @Test
  fun G3_K3_a_single_post_opens_with_its_caption_on_a_secure_screen() {
    val id = stub.addPost(signIn("+99365100006", "U"), "a caption to find").id.toLong()
    signIn("+99365100007", "U")
    val intent = PostActivity.newIntent(RuntimeEnvironment.getApplication(), ContentSource.Single(id))
    val activity = opened(PostActivity::class.java, intent)
    assertEquals(listOf("a caption to find"), shown(activity))
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
  }
}
