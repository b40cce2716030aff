/*
 * Tests that run the app's repositories, use cases, payment gateway and Retrofit APIs over HTTP
 * against a new BackendStub for each test, checking follows, comments, stories, carrier payment
 * and blocking. Properties are set up in order: the stub and its two users first, then app
 * dependencies, the ACI and the signed-in token, and only then Retrofit with the auth and trace
 * interceptors. The story test swaps the stored token between requests to act as the author and
 * then as itself again. Each test closes its database and stub afterwards.
 */
package org.elvefen.data.repository

import androidx.room.Room
import backend.stub.BackendStub
import backend.stub.addPost
import backend.stub.payments
import clientapi.stories.v1.PublishStoryRequest
import clientapi.stories.v1.StoryKind
import clientapi.stories.v1.StoryTextPayload
import org.elvefen.data.stories.repository.StoriesRepositoryImpl
import org.elvefen.domain.stories.model.StoryView
import org.elvefen.payment.v2.data.CreateSelfPaymentCommand
import org.elvefen.payment.v2.data.HttpSelfPaymentGateway
import org.elvefen.payment.v2.data.PaymentGatewayResult
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.payment.v2.domain.PaymentProvider
import org.elvefen.payment.v2.domain.PaymentResultKind
import org.elvefen.payment.v2.domain.PaymentSource
import org.elvefen.payment.v2.domain.StoreProductType
import org.elvefen.request.clientapi.encodeProto
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.elvefen.data.local.database.SocialDatabase
import org.elvefen.data.mapper.RecommendationReelsMapper
import org.elvefen.data.mapper.SubscriptionPostMapper
import org.elvefen.domain.usecase.ToggleFollowUseCase
import org.elvefen.request.ApiResult
import org.elvefen.request.TokenAuthInterceptor
import org.elvefen.request.TraceIdInterceptor
import org.elvefen.request.api.SocialApi
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.executeAndWrap
import org.elvefen.request.models.AddCommentResponse
import org.elvefen.request.models.CommentParams
import org.elvefen.request.models.CommentsResponse
import org.elvefen.request.models.CommentReplyParams
import org.elvefen.request.provideOkHttpClient
import org.elvefen.request.provideRetrofit
import org.elvefen.stories_v2.state.StoryPresenceStore
import org.elvefen.domain.model.ContentType
import org.elvefen.request.models.BlockUserRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.whispersystems.signalservice.api.push.ACI

/** F2, G2+O2, H1, J1/J2, Q2 through the app's repositories, with its Retrofit and the signed-in token, against the stub. */
@RunWith(RobolectricTestRunner::class)
class SocialJobsAgainstStubTest {
  private val stub = BackendStub().apply { pointAppAtThis() }
  /**
   * `createUser` returns the user and its token, used as `first` and `second`.
   */
  private val signedIn = stub.createUser("+99365000001", "Me")
  private val me = signedIn.first
  private val authorSignedIn = stub.createUser("+99365000002", "Author")
  private val author = authorSignedIn.first
  private val retrofit = run {
    ApplicationDependencies.init(RuntimeEnvironment.getApplication(), object : ApplicationDependencies.Provider {
      // Any request for a job manager throws.
      override fun provideJobManager() = throw UnsupportedOperationException()
    })
    SignalStore.account().aci = ACI(UUID.fromString(me.uuid))
    SignalStore.account().socialToken = signedIn.second
    provideRetrofit(provideOkHttpClient(TokenAuthInterceptor(), TraceIdInterceptor()))
  }
  private val v2 = retrofit.create(SocialV2Api::class.java)
  private val actions = SocialActionRepositoryImpl(retrofit.create(SocialApi::class.java), v2)
  private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SocialDatabase::class.java)
    .allowMainThreadQueries().build()
  /**
   * The feed repository uses the same Retrofit API plus an in-memory database.
   */
  private val feed = ContentFeedRepositoryImpl(v2, db, SubscriptionPostMapper(), RecommendationReelsMapper(), StoryPresenceStore())

  @After fun close() {
    db.close()
    stub.close()
  }

  @Test
  fun followingSomeoneBringsTheirPostsIntoTheHomeFeed() = runBlocking {
    val post = stub.addPost(author, "hello")
    // Before the follow, the home feed is empty. After it, the feed holds just the author's post,
    // and after the unfollow it is empty again.
    assertTrue(feed.getHomeFeed(20, null).posts.isEmpty())
    ToggleFollowUseCase(actions)(author.id, follow = true)
    assertEquals(listOf(post.id.toLong()), feed.getHomeFeed(20, null).posts.map { it.id })
    ToggleFollowUseCase(actions)(author.id, follow = false)
    assertTrue(feed.getHomeFeed(20, null).posts.isEmpty())
  }

  @Test
  fun aReplyCountsUnderItsComment() {
    val id = stub.addPost(author, "hello").id.toLong()
    // The cast to Success throws a ClassCastException if the call fails.
    val comment = v2.addComment(CommentParams(id, "nice", null, 0)).executeAndWrap().let { (it as ApiResult.Success<AddCommentResponse>).data }
    // The reply names the post, the comment and the replying user's id. Its response is not
    // checked.
    v2.addCommentReply(CommentReplyParams(id, comment.id, "thanks", null, 0, me.id)).execute()
    val page = (v2.getComments(id).executeAndWrap() as ApiResult.Success<CommentsResponse>).data
    // The page must hold only the top comment, with its one reply counted.
    assertEquals(listOf("nice" to 1), page.comments!!.map { it.content to it.otherRepliesCount })
  }

  @Test
  fun aStoryShowsInTheTrayUntilSeen() = runBlocking {
    // The viewer follows the author, the author's token publishes a text story, and the viewer's
    // token is restored before the tray is read.
    ToggleFollowUseCase(actions)(author.id, follow = true)
    SignalStore.account().socialToken = authorSignedIn.second
    v2.publishStory(encodeProto(PublishStoryRequest(kind = StoryKind.STORY_KIND_TEXT, text_payload = StoryTextPayload(text = "hi"))))
    SignalStore.account().socialToken = signedIn.second
    val stories = StoriesRepositoryImpl(v2)
    // `single` requires exactly one author in the tray, who must be the author and have unseen
    // stories.
    val story = stories.loadTray(true).single()
    assertTrue(story.author.id == author.id.toString() && story.hasUnseen)
    val segment = stories.loadReel(story.author.id).segments.single()
    // Records the only segment as viewed now, as not hidden.
    stories.recordViews(listOf(StoryView(segment.id, story.author.id, 0, System.currentTimeMillis(), hidden = false)))
    assertFalse(stories.loadTray(true).single().hasUnseen)
  }

  @Test
  fun carrierPaymentIsPaidOnlyWithTheTextedCode() = runBlocking {
    val gateway = HttpSelfPaymentGateway(v2)
    val product = PaymentProduct("subscription", "premium_1m", StoreProductType.SUBSCRIPTION)
    // Payment for the premium product through TMCELL, started from settings.
    val created = (gateway.create(CreateSelfPaymentCommand(product, PaymentProvider.TMCELL, PaymentSource.SETTINGS, "k1"))
      as PaymentGatewayResult.Success).value
    assertEquals(PaymentResultKind.OTP_SENT, created.kind)
    // Both confirmations reuse the created transaction id. A wrong code returns Success with an
    // OTP_INVALID result, not a failure.
    val wrong = (gateway.confirmTmcell(created.transactionId!!, "0000", product) as PaymentGatewayResult.Success).value
    assertEquals(PaymentResultKind.OTP_INVALID, wrong.kind)
    // Takes the last code the stub sent to this user's phone.
    val code = stub.payments.sentCodes.getValue(me.phone).last()
    val paid = (gateway.confirmTmcell(created.transactionId!!, code, product) as PaymentGatewayResult.Success).value
    assertEquals(PaymentResultKind.PAID, paid.kind)
  }

  @Test
  fun aStrangersPostIsRecommendedUntilBlocked() = runBlocking {
    // The author is not followed, yet their post is recommended until the viewer blocks them.
    val id = stub.addPost(author, "hello").id.toLong()
    assertEquals(listOf(id), feed.getRecommendations(ContentType.POST, 20, null).posts.map { it.id })
    v2.blockUser(BlockUserRequest(author.id, null, null)).execute()
    assertTrue(feed.getRecommendations(ContentType.POST, 20, null).posts.isEmpty())
  }
}
