/*
 * Paging keys: a server cursor, a profile-video direction with optional cursor and anchor post, or
 * a restart marker used after the seed.
 */
package org.elvefen.content_base.paging

import org.elvefen.domain.model.ProfileVideoDirection

public sealed interface ContentPagingKey {
  public data class Cursor(val value: String) : ContentPagingKey
  public data class ProfileVideos(
    val direction: ProfileVideoDirection,
    val cursor: String? = null,
    val anchorPostId: Long? = null,
  ) : ContentPagingKey
  public data object RestartAfterSeed : ContentPagingKey
}
