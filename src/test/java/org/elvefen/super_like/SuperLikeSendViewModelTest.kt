package org.elvefen.super_like

import android.os.Looper
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.elvefen.comments.v2.CommentsRepository
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.Profile
import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.domain.usecase.UpdateCommentUseCase
import org.elvefen.domain.usecase.super_like.GetSuperLikePackagesUseCase
import org.elvefen.domain.usecase.super_like.SendSuperLikeUseCase
import org.elvefen.request.models.SuperLikePackages
import org.elvefen.request.models.SuperLikeSendRequest
import org.elvefen.request.models.SuperLikeSendResponse
import org.elvefen.super_like.view_model.SuperLikeSendViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** R1: a sent Super Like adds up on the post everywhere it is shown, and follows the author when asked. */
@RunWith(RobolectricTestRunner::class)
class SuperLikeSendViewModelTest {
  private val sent = mutableListOf<SuperLikeSendRequest>()
  /**
   * Any method other than sendSuperLike fails the check. The reply carries newCount 0, so the
   * counts asserted below come from the store adding the sent amount to the post's own count, not
   * from the response.
   */
  private val repository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SuperLikeRepository::class.java)) { _, method, args ->
    check(method.name == "sendSuperLike")
    sent += args[0] as SuperLikeSendRequest
    SuperLikeSendResponse(commentId = 77, newCount = 0, remainingBalance = 0)
  } as SuperLikeRepository
  private val comments = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CommentsRepository::class.java)) { _, _, _ -> error("unused") } as CommentsRepository
  private val store = ContentStateStore()
  private val vm = SuperLikeSendViewModel(store, GetSuperLikePackagesUseCase(repository), SendSuperLikeUseCase(repository), UpdateCommentUseCase(comments))

  /**
   * For quantity 5 this gives id "p5", slug "sl-5" and a price of 5.
   */
  private fun pack(quantity: Int) = SuperLikePackages(id = "p$quantity", slug = "sl-$quantity", quantity = quantity, priceTmt = quantity, currency = "TMT")

  private fun send(post: Post, quantity: Int, follow: Boolean): SuperLikeSendViewModel.SendEvent {
    var event: SuperLikeSendViewModel.SendEvent? = null
    // Started on Main.immediate so the collector is already waiting before the send emits its
    // event.
    val collector = CoroutineScope(Dispatchers.Main.immediate).launch { event = vm.sendEvent.first() }
    vm.sendSuperLike(post, pack(quantity), follow)
    // There is no time limit: it returns only once an event has arrived, idling queued main-thread
    // work between short sleeps.
    while (event == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    collector.cancel()
    return event!!
  }

  @Test
  fun repeatedSendsAddUpAndFollowTheAuthor() {
    // The post starts at 10 Super Likes and 2 comments.
    val post = Post(id = 9, user = Profile(id = "author"), superLikesCount = 10, commentsCount = 2, commentAvailable = true)
    assertEquals(SuperLikeSendViewModel.SendEvent.Success(amount = 5, commentId = 77), send(post, 5, follow = false))
    // 10 + 5 = 15. The send also counts one more comment on the post, taking 2 to 3.
    assertEquals(15, store.getSuperLike(9))
    assertEquals(3, store.getCommentCount(9))
    // No follow was asked, so the store holds no entry for the author.
    assertEquals(null, store.getFollow("author"))

    send(post, 3, follow = true)
    // 15 + 3 = 18, since the same store keeps the running total across sends.
    assertEquals(18, store.getSuperLike(9))
    assertEquals(true, store.getFollow("author"))
    // The proxy saw both requests in order, each with its follow flag, post id and quantity.
    assertEquals(listOf(SuperLikeSendRequest(false, 9, 5), SuperLikeSendRequest(true, 9, 3)), sent)
  }
}
