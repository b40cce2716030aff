/*
 * Carries out social write actions (following users, bookmarking, reposting, deleting and editing
 * posts) by calling two API clients, and reports failure by throwing rather than by a return
 * value. Four failure checks are used: follow and unfollow read the HTTP status, bookmark and
 * repost calls decode a protobuf body through the shared mutate helper, post edits go through
 * executeAndWrap and its ApiResult, and deletion reads a success flag in the reply body. No state
 * is kept between calls.
 */
package org.elvefen.data.repository

import clientapi.collections.v1.AddToCollectionResponse
import clientapi.collections.v1.RemoveFromCollectionResponse
import clientapi.reposts.v1.CreateRepostResponse
import clientapi.reposts.v1.DeleteRepostResponse

import com.squareup.wire.ProtoAdapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import org.elvefen.domain.repository.SocialActionRepository
import org.elvefen.request.ApiResult
import org.elvefen.request.executeAndWrap
import org.elvefen.request.api.SocialApi
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.toException
import org.elvefen.request.models.FromServerException
import org.elvefen.request.models.PostSettingsUpdate
import org.elvefen.request.models.SubscribeParams
import org.elvefen.request.models.UpdatePostDescription
import org.elvefen.request.models.UpdatePostSettings

import retrofit2.Response

public class SocialActionRepositoryImpl(
    private val socialApi: SocialApi,
    private val socialV2Api: SocialV2Api
) : SocialActionRepository {

    override suspend fun follow(userId: Int) {
        val resp = socialV2Api.subscribe(SubscribeParams(userId = userId))
        // A non-2xx reply throws with the status code in the message, so 403 gives "Subscribe
        // failed: 403"; the body is not read.
        if (!resp.isSuccessful) throw FromServerException("Subscribe failed: ${resp.code()}")
    }

    override suspend fun unfollow(userId: Int) {
        val resp = socialV2Api.unSubscribe(SubscribeParams(userId = userId))
        if (!resp.isSuccessful) throw FromServerException("Unsubscribe failed: ${resp.code()}")
    }

    /**
     * The post id is sent as its decimal string, so 42L becomes "42".
     */
    override suspend fun addBookmark(postId: Long): Unit =
        mutate(AddToCollectionResponse.ADAPTER) { socialV2Api.addToCollection(postId.toString()) }

    override suspend fun removeBookmark(postId: Long): Unit =
        mutate(RemoveFromCollectionResponse.ADAPTER) {
            socialV2Api.removeFromCollection(postId.toString())
        }

    override suspend fun createRepost(postId: Long): Unit =
        mutate(CreateRepostResponse.ADAPTER) { socialV2Api.createRepost(postId.toString()) }

    override suspend fun deleteRepost(postId: Long): Unit =
        mutate(DeleteRepostResponse.ADAPTER) { socialV2Api.deleteRepost(postId.toString()) }

    /** Runs the call on IO, decodes the proto body and throws if the result is an error. */
    private suspend fun <T> mutate(
        adapter: ProtoAdapter<T>,
        call: suspend () -> Response<ResponseBody>,
    ) = withContext(Dispatchers.IO) {
        // Because call runs inside withContext, the request executes on the IO dispatcher and the
        // caller resumes on its own dispatcher afterwards.
        val raw = call()
        // The decoded message is discarded; only whether the result is Success or Error matters,
        // and an Error becomes an exception thrown to the caller.
        when (val r = decodeProto(raw) { adapter.decode(it) }) {
            is ClientApiResult.Success -> Unit
            is ClientApiResult.Error -> throw r.toException()
        }
    }

    override suspend fun deletePost(postId: Long) {
        val resp = socialApi.deletePost(postId)
        // Failure is read from the body's success flag, not the HTTP status; if the reply has no
        // error object, the exception message is null.
        if (!resp.success) throw FromServerException(resp.error?.message)
    }

    override suspend fun updateDescription(postId: Long, description: String?) {
        // A null description is passed unchanged in the request model; an Error result rethrows
        // the exception it carries.
        when (val r = socialV2Api.updatePostDescription(
            UpdatePostDescription(postId = postId, description = description)
        ).executeAndWrap()) {
            is ApiResult.Success -> Unit
            is ApiResult.Error -> throw r.e
        }
    }

    override suspend fun updateSettings(
        postId: Long,
        settings: PostSettingsUpdate,
        visibleState: Int,
    ) {
        // visibleState is sent as given, with no range check here.
        when (val r = socialV2Api.updatePostSettings(
            UpdatePostSettings(postId = postId, settings = settings, visibleState = visibleState)
        ).executeAndWrap()) {
            is ApiResult.Success -> Unit
            is ApiResult.Error -> throw r.e
        }
    }
}
