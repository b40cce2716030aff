/*
 * One reactor row built by PostLikesViewModel. A null emoji means the row has no tag.
 */
package org.elvefen.posts_v2.view_model

data class ReactorUi(
    val id: String,
    val name: String,
    val username: String,
    val avatarUrl: String?,
    val emoji: String?,
    val verified: Boolean,
    val premium: Boolean
)
