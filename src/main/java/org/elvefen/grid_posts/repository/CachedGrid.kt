/*
 * Holds grid posts together with the cursor for fetching the next page.
 */
package org.elvefen.grid_posts.repository

import org.elvefen.domain.model.Post

data class CachedGrid(
    val posts: List<Post>,
    val nextCursor: String?
)
