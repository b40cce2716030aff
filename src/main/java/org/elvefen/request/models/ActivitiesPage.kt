/*
 * Holds one page of activities, an optional next cursor and a hasMore flag.
 */
package org.elvefen.request.models

data class ActivitiesPage(
    val activities: List<ActivitiesModel>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
