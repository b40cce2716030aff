/*
 * Carries campaign and post ids plus a uuid; duration defaults to null.
 */
package org.elvefen.request.models

data class TargetAnalyticRequest(
    var campaignId: Long,
    var postId: Long,
    var uuid: String,
    var duration: Int? = null
)
