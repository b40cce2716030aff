package org.elvefen.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.elvefen.request.models.Repost
import org.elvefen.request.models.TargetStatus

/**
 * A post of a feed, a profile or a reel. The fields match the columns of the cached feeds
 * (subscription_posts, recommendation_reels), so a cached post reads back as it was stored.
 */
@Parcelize
data class Post(
    val id: Long,
    val user: Profile? = null,
    val description: String? = null,
    val hashtags: String? = null,
    val medias: List<Media>? = null,
    val createAt: Long? = null,
    val likesCount: Int = 0,
    val superLikesCount: Int = 0,
    val commentsCount: Int = 0,
    val sharesCount: Int = 0,
    val collectionsCount: Int = 0,
    val isLiked: Boolean = false,
    val isSelf: Boolean = false,
    val saved: Boolean = false,
    val viewCount: Long = 0L,
    val allowDownload: Boolean = false,
    val commentAvailable: Boolean = false,
    val hasAiBadge: Boolean = false,
    val isAdultContent: Boolean = false,
    val target: TargetAd? = null,
    val targetStatus: TargetStatus? = null,
    val repost: Repost? = null,
    val repostSaved: Boolean = false,
    val cachedMediaRatio: Float = 1f,
) : Parcelable {
    fun hasMedia(): Boolean = !medias.isNullOrEmpty()

    fun hasTarget(): Boolean = target != null

    /** The author's name as the feeds show it: the username, else the profile name. */
    fun userName(): String = user?.username ?: user?.profileName.orEmpty()

    companion object {
        /**
         * The ratio the post is laid out with: that of its first media by position, or 1 (square)
         * when it has none.
         */
        fun calculateMediaRatio(medias: List<Media>?): Float =
            medias?.minByOrNull { it.position }?.cachedAspectRatioFloat ?: 1f
    }
}
