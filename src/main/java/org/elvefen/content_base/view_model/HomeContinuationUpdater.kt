/*
 * Turns the view model's home-continuation update into a function value that can be passed as a
 * callback.
 */
package org.elvefen.content_base.view_model

import org.elvefen.content_base.paging.HomeFeedContinuation

class HomeContinuationUpdater(
    private val model: ContentFeedViewModel
) : (HomeFeedContinuation) -> Unit {
    override fun invoke(continuation: HomeFeedContinuation) {
        model.updateHomeContinuation(continuation)
    }
}
