/*
 * With no annotations, Gson uses the property names commentId and comment as the JSON keys.
 */
package org.elvefen.request.models

data class UpdateCommentRequest(
    var commentId: Long,
    var comment: String,
)
