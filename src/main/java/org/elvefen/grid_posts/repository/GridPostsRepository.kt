package org.elvefen.grid_posts.repository

import android.os.Parcelable
import org.elvefen.domain.model.Post
import org.elvefen.request.models.RecommendationUsers
import org.elvefen.request.models.SocialResponse
import org.elvefen.request.models.UserModel

/**
 * Interface defining the contract for GridPosts repository operations.
 * Manages RecyclerView state and grid posts caching.
 */
interface GridPostsRepository {
    /**
     * Saves the RecyclerView scroll state for restoration later.
     * 
     * @param parcelable The RecyclerView state to save
     */
    suspend fun saveRecyclerViewState(parcelable: Parcelable)
    
    /** Returns the saved RecyclerView scroll state. */
    suspend fun restoreRecyclerViewState(): Parcelable?
    
    /** Returns true if the RecyclerView state has been initialized. */
    suspend fun stateInitialized(): Boolean

    /** Returns the cached grid posts and pagination cursor. */
    suspend fun getCachedGrid(): CachedGrid

    /** Saves grid posts and pagination cursor to the in-memory cache. */
    suspend fun saveCachedGrid(posts: List<Post>, nextCursor: String?)

    /**
     * Fetches recommendations from the v2 API, and on failure throws the wrapped error instead of
     * returning it.
     */
    suspend fun getRecommendationUsers(): RecommendationUsers
    /**
     * Returns the SocialResponse from the older API as is, without unwrapping or checking it.
     */
    suspend fun getOldRecommendationUsers(): SocialResponse<List<UserModel?>?>
    /**
     * Throws when the dismiss request gets an unsuccessful HTTP response.
     */
    suspend fun declineRecommendedUser(userId: Int)
}
