/*
 * Holds a user id, which may be null, and whether that user is subscribed.
 */
package org.elvefen.stateviewmodel

data class FollowStatus(
    var userId: Int?,
    var isSubscribed: Boolean
)
