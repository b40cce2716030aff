/*
 * Declares suspending queries for home, collection, recommendation, profile, repost, reel and
 * video content, each returning a ContentPage. Most page by a nullable cursor and a limit. getById
 * returns a nullable Post, and getSharedPost returns a non-null one.
 */
package org.elvefen.domain.repository

import org.elvefen.domain.model.ContentPage
import org.elvefen.domain.model.ContentType
import org.elvefen.domain.model.Post
import org.elvefen.domain.model.ProfileVideoDirection

interface ContentFeedRepository {
    /**
     * The result is nullable, so callers must handle a missing post.
     */
    suspend fun getById(postId: Long): Post?
    suspend fun getHomeFeed(limit: Int, cursor: String?): ContentPage
    suspend fun getCollections(cursor: String?, limit: Int): ContentPage
    suspend fun getRecommendations(type: ContentType, limit: Int, cursor: String?): ContentPage
    /**
     * Pages by a batch token instead of a cursor.
     */
    suspend fun getForYou(limit: Int, batch: String?): ContentPage
    suspend fun getMyContent(type: ContentType, limit: Int, cursor: String?): ContentPage
    suspend fun getMyReposts(limit: Int, cursor: String?): ContentPage
    /**
     * Takes userId as an Int, while post ids elsewhere are Long.
     */
    suspend fun getUserContent(type: ContentType, userId: Int, limit: Int, cursor: String?): ContentPage
    suspend fun getUserReposts(userId: Int, limit: Int, cursor: String?): ContentPage
    /**
     * anchorPostId defaults to null, so callers may omit it.
     */
    suspend fun getReelsRecommendations(
        limit: Int,
        cursor: String?,
        anchorPostId: Long? = null,
    ): ContentPage
    /**
     * direction and anchorPostId both default to null and can be left out.
     */
    suspend fun getMyVideos(
        limit: Int,
        cursor: String?,
        direction: ProfileVideoDirection? = null,
        anchorPostId: Long? = null,
    ): ContentPage
    /**
     * Same as getMyVideos, with the target user given as an Int userId.
     */
    suspend fun getUserVideos(
        userId: Int,
        limit: Int,
        cursor: String?,
        direction: ProfileVideoDirection? = null,
        anchorPostId: Long? = null,
    ): ContentPage

    // 根据 share_id 查询分享的帖子详情
    suspend fun getSharedPost(shareId: String, postId: Long = 0): Post
}
