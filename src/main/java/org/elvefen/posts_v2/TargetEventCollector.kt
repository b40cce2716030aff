package org.elvefen.posts_v2

import android.view.View
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.FlowCollector
import org.elvefen.content_base.state.TargetEvent
import org.elvefen.openTargetByType
import org.thoughtcrime.securesms.R

/**
 * Routes [PostFragment]'s `targetEvents` into the chosen navigation
 * target.
 *
 * Three event shapes cover the three target buckets:
 *
 *  - [TargetEvent.OpenLegacy] → delegates to [openTargetByType].
 *  - [TargetEvent.OpenConversation] → [PostFragment.launchConversation].
 *  - [TargetEvent.AlreadyFollowing] → a snackbar made of the
 *    `you_are_subscribed_to` string followed directly by the user name.
 *
 * The exhaustive `when` is intentional — adding a new sealed variant
 * to [TargetEvent] must fail the build until the new branch is wired.
 */
internal class TargetEventCollector(
    private val fragment: PostFragment,
    private val view: View,
) : FlowCollector<TargetEvent> {
    /**
     * requireContext throws if an event arrives after the fragment has detached from its context.
     */
    override suspend fun emit(value: TargetEvent) {
        when (value) {
            is TargetEvent.OpenLegacy -> fragment.requireContext().openTargetByType(
                value.post,
                fragment.childFragmentManager,
            )

            is TargetEvent.OpenConversation -> fragment.launchConversation(value.recipient)

            is TargetEvent.AlreadyFollowing -> {
                // No separator is inserted, so any space must come from the string resource, e.g.
                // "Subscribed to " + "user1" gives "Subscribed to user1".
                val message = fragment.getString(R.string.you_are_subscribed_to) + value.userName
                // The snackbar is anchored to the view passed into the constructor.
                Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
            }
        }
    }
}
