package org.elvefen.domain.repository

import org.elvefen.request.models.PostSettingsUpdate

/**
 * Actions a user takes on posts and authors. Each call throws when the server refuses it.
 */
interface SocialActionRepository {
    suspend fun follow(userId: Int)

    suspend fun unfollow(userId: Int)

    suspend fun addBookmark(postId: Long)

    suspend fun removeBookmark(postId: Long)

    suspend fun createRepost(postId: Long)

    suspend fun deleteRepost(postId: Long)

    suspend fun deletePost(postId: Long)

    suspend fun updateDescription(postId: Long, description: String?)

    suspend fun updateSettings(postId: Long, settings: PostSettingsUpdate, visibleState: Int)
}
