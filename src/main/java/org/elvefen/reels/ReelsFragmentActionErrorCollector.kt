/*
 * Shows each ActionError emitted by a flow as a short Snackbar on the given view, with one string
 * resource per error kind; for example, a failed like shows R.string.error_like.
 */
package org.elvefen.reels

import android.view.View
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.content_base.state.ActionError
import org.thoughtcrime.securesms.R

@Suppress("FunctionNaming", "FunctionName")
class ReelsFragmentActionErrorCollector(
  private val view: View,
) : FlowCollector<ActionError> {
  override suspend fun emit(value: ActionError) {
    // This when is used as an expression, so it must cover every ActionError case, and a new case
    // without a branch fails to compile.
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
