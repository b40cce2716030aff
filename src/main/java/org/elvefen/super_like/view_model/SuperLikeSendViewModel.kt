/*
 * Drives a super-like purchase flow for one post. It loads packages and balance through the
 * inherited loader, sends a super-like, and then lets the user fill in the comment whose id the
 * send returns. sendComment depends on a prior successful sendSuperLike, because it reads that id
 * from sentResult. Progress is exposed as state flows, and one-off outcomes go through sendEvent.
 * A successful send also writes the post's new super-like and comment counts to the shared content
 * store.
 */
package org.elvefen.super_like.view_model

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.elvefen.content_base.state.ContentStateStore
import org.elvefen.domain.model.Post
import org.elvefen.domain.usecase.UpdateCommentUseCase
import org.elvefen.domain.usecase.super_like.GetSuperLikePackagesUseCase
import org.elvefen.domain.usecase.super_like.SendSuperLikeUseCase
import org.elvefen.request.models.SuperLikeBalance
import org.elvefen.request.models.SuperLikeGetPackagesResponse
import org.elvefen.request.models.SuperLikePackages
import org.elvefen.request.models.SuperLikeSendRequest
import org.elvefen.request.models.UpdateCommentRequest

class SuperLikeSendViewModel(
    private val stateStore: ContentStateStore,
    private val getPackagesUseCase: GetSuperLikePackagesUseCase,
    private val sendSuperLikeUseCase: SendSuperLikeUseCase,
    private val updateCommentUseCase: UpdateCommentUseCase,
) : LoadableViewModel<SuperLikeGetPackagesResponse>() {

    sealed interface SendState {
        data object Idle : SendState
        data object Sending : SendState
    }

    data class SentResult(
        val amount: Int,
        val commentId: Long,
    )

    sealed interface CommentState {
        data object Idle : CommentState
        data object Sending : CommentState
        data object Sent : CommentState
    }

    sealed interface SendEvent {
        data class Success(val amount: Int, val commentId: Long) : SendEvent
        data class Error(val throwable: Throwable) : SendEvent
        data object CommentError : SendEvent
    }

    private val _sendState = MutableStateFlow<SendState>(SendState.Idle)
    val sendState: StateFlow<SendState> = _sendState.asStateFlow()

    /**
     * Null until a send succeeds, which keeps sendComment a no-op. A later success overwrites it,
     * and a failed send leaves the previous value in place.
     */
    private val _sentResult = MutableStateFlow<SentResult?>(null)
    val sentResult: StateFlow<SentResult?> = _sentResult.asStateFlow()

    private val _commentState = MutableStateFlow<CommentState>(CommentState.Idle)
    val commentState: StateFlow<CommentState> = _commentState.asStateFlow()

    /**
     * With a buffer of one, tryEmit never suspends. With no collector the event is simply dropped,
     * and a second event arriving before a slow collector reads the first is also dropped.
     */
    private val _sendEvent = MutableSharedFlow<SendEvent>(extraBufferCapacity = 1)
    val sendEvent: SharedFlow<SendEvent> = _sendEvent.asSharedFlow()

    fun loadPackages(postId: Long) {
        launchLoad { getPackagesUseCase(postId) }
    }

    fun addToSpendableBalance(amount: Int) {
        // Non-positive amounts are ignored, and so is any call made before content has loaded. For
        // example, a spendable balance of 5 plus 3 becomes 8, with the rest of the balance kept.
        if (amount <= 0) return
        val current = currentContent() ?: return
        setContent(
            current.copy(
                balance = current.balance.copy(
                    spendableBalance = current.balance.spendableBalance + amount,
                ),
            ),
        )
    }

    fun applyBalance(balance: SuperLikeBalance) {
        val current = currentContent() ?: return
        setContent(current.copy(balance = balance))
    }

    fun sendSuperLike(post: Post, pack: SuperLikePackages, follow: Boolean) {
        // The check and the switch to Sending both happen on the caller's thread before the
        // launch, so a second tap while a request is in flight does nothing.
        if (_sendState.value is SendState.Sending) return
        _sendState.value = SendState.Sending
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    sendSuperLikeUseCase(
                        SuperLikeSendRequest(
                            follow,
                            post.id,
                            pack.quantity,
                        ),
                    )
                }
                // The store is updated before the state returns to Idle and the success event
                // fires, so observers reacting to either already see the new counts.
                applySuccessToStore(post, pack.quantity, follow)
                _sendState.value = SendState.Idle
                _sentResult.value = SentResult(amount = pack.quantity, commentId = response.commentId)
                _sendEvent.tryEmit(SendEvent.Success(amount = pack.quantity, commentId = response.commentId))
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                _sendState.value = SendState.Idle
                _sendEvent.tryEmit(SendEvent.Error(throwable))
            }
        }
    }

    fun sendComment(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        // Only Idle may start a request. Because nothing here resets Sent, at most one comment
        // goes out per successful flow, while a failure returns to Idle so the user can retry.
        if (_commentState.value !is CommentState.Idle) return
        val commentId = _sentResult.value?.commentId ?: return
        _commentState.value = CommentState.Sending
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    updateCommentUseCase(
                        UpdateCommentRequest(
                            commentId,
                            trimmed,
                        ),
                    )
                }
                _commentState.value = CommentState.Sent
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                _commentState.value = CommentState.Idle
                _sendEvent.tryEmit(SendEvent.CommentError)
            }
        }
    }

    private fun applySuccessToStore(post: Post, amount: Int, follow: Boolean) {
        // Counts already in the store take precedence over the post snapshot, so repeated sends
        // accumulate. With a post count of 10 and an empty store, sending 5 records 15, and a
        // second send of 5 records 20.
        val currentSuperLike = stateStore.getSuperLike(post.id) ?: post.superLikesCount
        val currentCommentCount = stateStore.getCommentCount(post.id) ?: post.commentsCount
        val nextSuperLike = currentSuperLike + amount
        // The comment count rises by one only when the post allows comments.
        val nextCommentCount = if (post.commentAvailable) currentCommentCount + 1 else currentCommentCount
        stateStore.recordSuperLikeSent(
            post.id,
            nextSuperLike,
            nextCommentCount,
            if (follow) post.user?.id else null,
        )
    }
}
