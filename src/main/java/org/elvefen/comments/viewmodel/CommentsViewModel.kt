/*
 * Holds the comment thread for one post: it loads the user's own profile at creation, pages
 * top-level comments by cursor, pages replies per parent comment, and sends new comments, replies
 * and deletions through the repository. Callers set postId, and userId for replies, before calling
 * the load and post methods. Repository calls run on the IO dispatcher, and their results return
 * to LiveData that the UI observes. New comments and replies are built locally from the stored
 * profile and the response id, so a posted item only reaches the callback once myProfile has
 * loaded. Reply pages are cached in two maps keyed by parent comment id, which deletion and
 * clearReplies keep trimmed.
 */
package org.elvefen.comments.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.elvefen.comments.v2.CommentsRepository
import org.elvefen.comments.v2.adapter.BaseCommentViewItem
import org.elvefen.comments.v2.adapter.models.CommentItemModel
import org.elvefen.comments.v2.adapter.models.CommentReplyItemModel
import org.elvefen.comments.v2.mapper.MainCommentMapper
import org.elvefen.domain.model.RecommendationContext
import org.elvefen.formatDateToString
import org.elvefen.profile.repository.ProfileRepository
import org.elvefen.request.models.AddCommentResponse
import org.elvefen.request.models.CommentItem
import org.elvefen.request.models.CommentParams
import org.elvefen.request.models.CommentReplyParams
import org.elvefen.request.models.MyProfileData
import org.elvefen.request.models.StickerItem
import org.elvefen.request.models.UserModel

/**
 * Takes both repositories through the constructor, so any factory creating it must supply them.
 */
class CommentsViewModel(
    private val profileRepository: ProfileRepository,
    private val repo: CommentsRepository,
) : ViewModel() {

    /**
     * Sent as repliedUserId on every reply, while postId scopes every load and post call.
     */
    var userId: Int = 0
    var postId: Long = 0
    var isPostAuthor: Boolean = false

    val mapper = MainCommentMapper()

    /**
     * Set before a page load starts and cleared in its finally block, so a second getComments call
     * while one is running returns at once.
     */
    var commentLoading: Boolean = false

    private val _commentList = MutableLiveData<List<BaseCommentViewItem>>()
    val commentList: LiveData<List<BaseCommentViewItem>> get() = _commentList

    private val _commentCount = MutableLiveData<Int>()
    val commentCount: LiveData<Int> get() = _commentCount

    private val _errorMessage = MutableLiveData<Exception>()
    val errorMessage: LiveData<Exception> get() = _errorMessage


    private val _myProfile = MutableLiveData<MyProfileData>()
    val myProfile: LiveData<MyProfileData> get() = _myProfile

    private val _selectedUserForReply = MutableLiveData<UserModel?>()
    val selectedUserForReply: LiveData<UserModel?> get() = _selectedUserForReply

    private val _sending = MutableLiveData<Boolean>()
    val sending: LiveData<Boolean> get() = _sending

    private val _showShimmer = MutableLiveData<Boolean>()
    val showShimmer: LiveData<Boolean> get() = _showShimmer

    /**
     * Parent comment id used by the next reply; it stays empty until selectUserForReply is called,
     * and replyComment sends whatever is stored when its request runs.
     */
    var selectedCommentIdForReply: String = ""


    /**
     * Paging cursor for top-level comments; null or empty means the first page.
     */
    var cursor: String? = null

    /**
     * Next-page cursor per parent comment id; a null value is stored when the server returns none.
     */
    private val repliesCursorsMap = mutableMapOf<String, String?>()
    /**
     * Replies loaded so far per parent comment id, grown one page at a time by getReplies.
     */
    private val repliesDataMap = mutableMapOf<String, MutableList<BaseCommentViewItem>>()

    /**
     * Turns the shimmer on before the first comment page arrives; getComments turns it off again.
     * The profile is fetched once, and a failure is reported through errorMessage, leaving
     * myProfile unset.
     */
    init {
        _showShimmer.postValue(true)
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    profileRepository.getMyProfile(false)
                }
                withContext(Dispatchers.Main){
                    _myProfile.postValue(result)
                }
            } catch (e: Exception) {
                _errorMessage.postValue(e)
            }
        }
    }


    /**
     * Stores the target comment id synchronously but posts the user asynchronously, so observers
     * of selectedUserForReply see the change a little later than replyComment does.
     */
    fun selectUserForReply(user: UserModel?, commentIdForReply: String) {
        selectedCommentIdForReply = commentIdForReply
        _selectedUserForReply.postValue(user)
    }

    /**
     * Ids with a delete request in flight, used to drop duplicate taps on the same comment.
     */
    private val deletingCommentIds = mutableSetOf<String>()

    /**
     * Returns null until myProfile has a value, and callers then build no comment item.
     */
    private fun createProfileData(): UserModel? {
        return _myProfile.value?.let {
            UserModel(
                it.id,
                it.profileName,
                it.username,
                null,
                it.avatar,
                true,
                it.membershipTypes,
                level = it.level
            )
        }
    }

    /**
     * Shared path for posting: it shows the sending state, runs the request on IO, builds the view
     * item and hands it to the callback. A null response returns early, but finally still clears
     * sending. The count rises by one only when the built item carries a comment, and since the
     * count is set directly this must run on the main thread, as viewModelScope does.
     */
    private suspend fun handleCommentOperation(
        operation: suspend () -> AddCommentResponse?,
        createCommentItem: (AddCommentResponse) -> BaseCommentViewItem,
        callback: (BaseCommentViewItem) -> Unit
    ) {
        _sending.postValue(true)
        try {
            val response = withContext(Dispatchers.IO) { operation() } ?: return
            val comment = createCommentItem(response)
            if (comment.comment != null) {
                callback(comment)
                _commentCount.value = (_commentCount.value ?: 0) + 1
            }
        } catch (e: Exception) {
            _errorMessage.postValue(e)
        } finally {
            _sending.postValue(false)
        }
    }

    fun deleteComment(commentId: String, callback: (String) -> Unit) {
        viewModelScope.launch {
            // Skip if a delete for this comment is already in progress
            if (!deletingCommentIds.add(commentId)) return@launch
            try {
                val deletedCommentId = withContext(Dispatchers.IO) {
                    repo.deleteComment(commentId)
                }

                // Must run after the server confirms the delete, so the cache only loses entries
                // that are really gone.
                removeDeletedCommentFromCaches(deletedCommentId)
                // Clamped so the count cannot go below zero, e.g. a count of 0 stays 0 instead of
                // becoming -1.
                _commentCount.value = ((_commentCount.value ?: 0) - 1).coerceAtLeast(0)

                callback(deletedCommentId)
            } catch (e: Exception) {
                _errorMessage.value = e
            } finally {
                deletingCommentIds.remove(commentId)
            }
        }
    }

    /**
     * Drops the deleted comment's own reply cache and also removes it wherever it sits as a reply
     * under another parent.
     */
    private fun removeDeletedCommentFromCaches(commentId: String) {
        repliesCursorsMap.remove(commentId)
        repliesDataMap.remove(commentId)
        repliesDataMap.values.forEach { replies ->
            replies.removeAll { it.comment?.id == commentId }
        }
    }

    fun addComment(
        content: String?,
        type: Int,
        stickerInfo: StickerItem? = null,
        recommendationContext: RecommendationContext? = null,
        callback: (BaseCommentViewItem) -> Unit
    ) {
        // Copies only requestId and pagePosition into a new RecommendationContext, which then
        // feeds the request params.
        val context = recommendationContext?.let {
            RecommendationContext.from(
                requestId = it.requestId,
                pagePosition = it.pagePosition
            )
        }

        viewModelScope.launch {
            try {
                handleCommentOperation(
                    operation = {
                        repo.addComment(
                            CommentParams(
                                postId = postId,
                                content = content,
                                stickerId = stickerInfo?.id,
                                type = type,
                                requestId = context?.requestId,
                                pagePosition = context?.pagePosition,
                            )
                        )
                    },
                    createCommentItem = { response ->
                        CommentItemModel(
                            comment = createProfileData()?.let {
                                // The local copy uses the server id from the response, no parent
                                // id, and a count of 0, so it can show up before any reload.
                                CommentItem(
                                    response.id,
                                    postId,
                                    content,
                                    null,
                                    0,
                                    type,
                                    it,
                                    stickerInfo,
                                    createdAt = generateCreatedAt()
                                )
                            }
                        )
                    },
                    callback = callback
                )

                // Record when the sticker was last used
                if(type == 2) {
                    // Runs in its own IO coroutine so the post flow does not wait for it; it runs
                    // once handleCommentOperation returns, whatever the outcome, and only for type
                    // 2.
                    viewModelScope.launch(Dispatchers.IO) {
                        repo.updateStickerLastUsed(stickerInfo?.id, System.currentTimeMillis())
                    }
                }

            } catch (e: Exception) {
                _errorMessage.postValue(e)
            }
        }

    }

    /**
     * Same flow as addComment but posts to the comment stored in selectedCommentIdForReply and
     * names userId as the replied user; type defaults to 1.
     */
    fun replyComment(
        content: String?,
        type: Int = 1,
        stickerInfo: StickerItem? = null,
        recommendationContext: RecommendationContext? = null,
        callback: (BaseCommentViewItem) -> Unit
    ) {

        val context = recommendationContext?.let {
            RecommendationContext.from(
                requestId = it.requestId,
                pagePosition = it.pagePosition
            )
        }

        viewModelScope.launch {
            try {
                handleCommentOperation(
                    operation = {
                        repo.addCommentReply(
                            CommentReplyParams(
                                postId = postId,
                                commentId = selectedCommentIdForReply,
                                stickerId = stickerInfo?.id,
                                type = type,
                                content = content,
                                repliedUserId = userId,
                                requestId = context?.requestId,
                                pagePosition = context?.pagePosition,
                            )
                        )
                    },
                    createCommentItem = { response ->
                        CommentReplyItemModel(
                            comment = createProfileData()?.let {
                                // Parent id is taken from selectedCommentIdForReply when the item
                                // is built, so it matches the id sent in the request unless the
                                // selection changed in between.
                                CommentItem(
                                    response.id,
                                    postId,
                                    content,
                                    selectedCommentIdForReply,
                                    0,
                                    type,
                                    it,
                                    stickerInfo,
                                    createdAt = generateCreatedAt()
                                )
                            }
                        )
                    },
                    callback = callback
                )
            } catch (e: Exception) {
                _errorMessage.postValue(e)
            }
        }

    }

    /**
     * Local time stamp for items added before the server list is reloaded.
     */
    private fun generateCreatedAt(): String {
        val currentDateTime = ZonedDateTime.now()
        return formatDateToString(currentDateTime)
    }

    fun getComments() {
        if (commentLoading) return
        commentLoading = true

        viewModelScope.launch{
            try {
                val result = withContext(Dispatchers.IO) {
                    // An empty cursor is treated like null, so both ask for the first page.
                    val currentCursor = cursor.takeUnless { it.isNullOrEmpty() }

                    repo.getComments(postId, cursor = currentCursor)
                }

                result?.commentCount?.let {
                    _commentCount.value = it.toInt()
                }

                // A page with no comments resets the cursor to null, e.g. an empty third page
                // makes the next call fetch page one again.
                cursor = if (result?.comments.isNullOrEmpty()) null else result?.cursor

                // Posts only this page's mapped items, not a running list, so observers must
                // append pages themselves.
                _commentList.postValue(mapper.mapToCommentItemModel(result?.comments ?: emptyList()))

                // Hides the shimmer after the first successful load; later loads leave it alone.
                if(_showShimmer.value == true) {
                    _showShimmer.postValue(false)
                }

            } catch (e: Exception) {
                _errorMessage.postValue(e)
            } finally {
                commentLoading = false
            }
        }

    }

    /**
     * Loads the next page of replies for one parent, adds it to the cached list and returns the
     * whole list with the count still unloaded. data is the current top-level list, used only to
     * find the parent's total reply count.
     */
    fun getReplies(
        commentId: String,
        data: List<BaseCommentViewItem>?,
        callback: (List<BaseCommentViewItem>, remaining: Int?) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val currentCursor = repliesCursorsMap[commentId]

                val result = withContext(Dispatchers.IO) {
                    // Replies are fetched three at a time.
                    val ps = 3
                    repo.getCommentReplies(commentId, ps, currentCursor)

                }

                val cursor = result?.cursor
                val comments = result?.comments ?: emptyList()
                val mapped = mapper.mapToCommentReplyModel(comments)

                repliesCursorsMap[commentId] = cursor

                val existing = repliesDataMap[commentId] ?: mutableListOf()
                existing.addAll(mapped)

                repliesDataMap[commentId] = existing

                // Remaining is the parent's otherRepliesCount minus the replies cached so far,
                // e.g. 10 minus 6 leaves 4. It is null when the parent is not in data or has no
                // count.
                val remaining = data?.firstOrNull { it.comment?.id == commentId }
                    ?.comment
                    ?.otherRepliesCount
                    ?.minus(existing.size)

                callback(existing, remaining)

            } catch (e: Exception) {
                _errorMessage.postValue(e)
                // On failure the callback still fires, with an empty list and no count, so the
                // caller can end its loading state.
                callback(emptyList(), null)
            }
        }
    }

    /**
     * Forgets cursor and cached replies, so the next getReplies for this comment starts again from
     * the first page.
     */
    fun clearReplies(commentId: String) {
        repliesCursorsMap.remove(commentId)
        repliesDataMap.remove(commentId)
    }
}
