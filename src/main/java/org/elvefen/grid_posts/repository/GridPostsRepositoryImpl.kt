/*
 * Holds one saved scroll state and one cached grid in memory and forwards recommendation calls to
 * the two API clients; both new-API methods report failure by throwing.
 */
package org.elvefen.grid_posts.repository

import android.os.Parcelable
import org.elvefen.domain.model.Post
import org.elvefen.request.ApiResult
import org.elvefen.request.api.SocialApi
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.executeAndWrap
import org.elvefen.request.models.RecommendationUsers
import org.elvefen.request.models.SocialResponse
import org.elvefen.request.models.UserModel

/**
 * Implementation of GridPostsRepository managing RecyclerView state persistence.
 */
class GridPostsRepositoryImpl(
    private val socialApi: SocialApi,
    private val apiV2: SocialV2Api,
) : GridPostsRepository {

    /**
     * Unset until the first save; lateinit lets stateInitialized tell that apart without a
     * nullable field.
     */
    private lateinit var state: Parcelable

    // In-memory cache of grid posts
    private var cached: CachedGrid = CachedGrid(emptyList(), null)

    override suspend fun saveRecyclerViewState(parcelable: Parcelable) {
        state = parcelable
    }

    override suspend fun restoreRecyclerViewState(): Parcelable {
        // Throws UninitializedPropertyAccessException if called before any save, so check
        // stateInitialized first.
        return state
    }

    override suspend fun stateInitialized(): Boolean {
        return ::state.isInitialized
    }

    override suspend fun getCachedGrid(): CachedGrid {
        return cached
    }

    override suspend fun saveCachedGrid(posts: List<Post>, nextCursor: String?) {
        // Replaces posts and cursor together, so a read never pairs one save's posts with another
        // save's cursor.
        cached = CachedGrid(posts, nextCursor)
    }

    override suspend fun getRecommendationUsers(): RecommendationUsers {
        // Unwraps the result: success yields its data, and an error rethrows its exception to the
        // caller.
        return when (val result = apiV2.getMyRecommendations().executeAndWrap()) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> throw result.e
        }
    }

    override suspend fun getOldRecommendationUsers(): SocialResponse<List<UserModel?>?> {
        return socialApi.getOldRecommendations()
    }

    override suspend fun declineRecommendedUser(userId: Int) {
        val response = apiV2.declineRecommendedUser(userId).execute()
        // Any unsuccessful response throws, with the status code in the message.
        if (!response.isSuccessful) {
            throw Exception("Dismiss failed: ${response.code()}")
        }
    }
}
