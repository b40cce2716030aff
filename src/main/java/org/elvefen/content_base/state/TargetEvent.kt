/*
 * A closed set of outcomes carrying either a Recipient, a Post, or the user name of someone
 * already followed.
 */
package org.elvefen.content_base.state

import org.elvefen.domain.model.Post
import org.thoughtcrime.securesms.recipients.Recipient

sealed class TargetEvent {
    data class OpenConversation(val recipient: Recipient) : TargetEvent()
    data class OpenLegacy(val post: Post) : TargetEvent()
    data class AlreadyFollowing(val userName: String) : TargetEvent()
}
