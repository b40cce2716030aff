/*
 * Turns target events into actions. A conversation event opens the recipient through the fragment,
 * a legacy event opens the post by its type using the child fragment manager, and an
 * already-following event shows a Snackbar on the given view.
 */
package org.elvefen.reels

import android.view.View
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.content_base.state.TargetEvent
import org.elvefen.openTargetByType
import org.thoughtcrime.securesms.R

@Suppress("FunctionNaming", "FunctionName")
class ReelsFragmentTargetCollector(
  private val fragment: ReelsFragment,
  private val view: View,
) : FlowCollector<TargetEvent> {
  override suspend fun emit(value: TargetEvent) {
    // In the already-following branch, the user name is joined straight after the resource text,
    // so any space between them must come from the string itself.
    when (value) {
      is TargetEvent.OpenConversation -> fragment.launchConversation(value.recipient)
      is TargetEvent.OpenLegacy ->
        fragment.requireContext().openTargetByType(
          value.post,
          fragment.childFragmentManager,
        )

      is TargetEvent.AlreadyFollowing ->
        Snackbar.make(
          view,
          fragment.getString(R.string.you_are_subscribed_to) + value.userName,
          Snackbar.LENGTH_SHORT,
        ).show()
    }
  }
}
