/*
 * Declares one suspending fetch that returns ad posts with an afterPosts count and a ttl.
 */
package org.elvefen.domain.repository

import org.elvefen.domain.model.Post

/**
 * 广告仓库。
 */
interface AdRepository {
    suspend fun fetchAds(): AdResult

    data class AdResult(
        val posts: List<Post>,
        val afterPosts: Int,
        val ttl: Long,
    )
}
