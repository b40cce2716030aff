/*
 * Home feed paging keys: a Following cursor, or a For You batch to continue after.
 */
package org.elvefen.content_base.paging

sealed interface HomeFeedContinuation : ContentPagingKey {
    data class Following(val cursor: String) : HomeFeedContinuation

    data class ForYou(val previousBatch: String? = null) : HomeFeedContinuation
}
