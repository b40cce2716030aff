package org.elvefen.domain.model

/** One page of a post's reactors; [cursor] is null on the last page. */
data class PostReactorsPage(
    val items: List<PostReactor>,
    val cursor: String?,
)
