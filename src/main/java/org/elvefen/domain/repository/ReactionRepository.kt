/*
 * Declares reaction operations on posts: loading the reaction catalog, reacting with a key,
 * removing a reaction and paging through reactors.
 */
package org.elvefen.domain.repository

import org.elvefen.domain.model.PostReactorsPage
import org.elvefen.domain.model.Reaction
import org.elvefen.domain.model.RecommendationContext

interface ReactionRepository {

    /**
     * forceRefresh defaults to false.
     */
    suspend fun getCatalog(forceRefresh: Boolean = false): List<Reaction>

    /**
     * recommendationContext is optional and defaults to null.
     */
    suspend fun react(
        postId: String,
        reactionKey: String,
        recommendationContext: RecommendationContext? = null,
    )

    suspend fun unreact(postId: String)

    suspend fun getReactors(postId: String, cursor: String?, limit: Int): PostReactorsPage
}
