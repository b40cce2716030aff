/*
 * Mutable targeting record; type and postId may be null, target and description not.
 */
package org.elvefen.targeting.data

data class TargetDetails(
    var type: Int?,
    var postId: Long?,
    var target: String,
    var description: String
)
