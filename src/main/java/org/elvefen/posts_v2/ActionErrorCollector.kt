/*
 * Turns each ActionError emitted by a collected flow into a short Snackbar on the given view, with
 * one string resource for each error kind.
 */
package org.elvefen.posts_v2

import android.view.View
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.content_base.state.ActionError
import org.thoughtcrime.securesms.R

/**
 * Renders an [ActionError] as a short `Snackbar` with the matching
 * error string.
 */
internal class ActionErrorCollector(
    private val view: View,
) : FlowCollector<ActionError> {
    override suspend fun emit(value: ActionError) {
        // The when is an expression with no else, so every ActionError constant must map to a
        // string, and a new constant fails the build here.
        val messageRes =
            when (value) {
                ActionError.FOLLOW -> R.string.error_follow
                ActionError.LIKE -> R.string.error_like
                ActionError.BOOKMARK -> R.string.error_bookmark
                ActionError.DELETE -> R.string.error_delete
                ActionError.REPOST -> R.string.error_repost
                ActionError.SHARE -> R.string.error_share
                ActionError.CONTENT_NOT_FOUND -> R.string.not_found
            }
        Snackbar.make(view, messageRes, Snackbar.LENGTH_SHORT).show()
    }
}
