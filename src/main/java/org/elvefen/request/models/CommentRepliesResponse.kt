/*
 * Wraps the list of replies read from the JSON key "Replies".
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Replies is a var and can be replaced after decoding.
 */
data class CommentRepliesResponse (
    @SerializedName("Replies")
    var Replies: ArrayList<CommentReply>,
)
