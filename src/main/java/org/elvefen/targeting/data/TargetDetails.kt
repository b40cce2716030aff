package org.elvefen.targeting.data

/**
 * Both ids are nullable, but the repository's initial value uses 0 for each.
 */
data class TargetDetails(
    var id: Int?,
    var postID: Long?,
    var target: String,
    var targetDescription: String
)
