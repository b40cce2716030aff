package org.elvefen.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.elvefen.domain.model.Media
import org.elvefen.domain.model.Profile
import org.elvefen.domain.model.TargetAd
import org.elvefen.request.models.Repost
import org.elvefen.request.models.TargetStatus

/**
 * A cached post of the first page of recommended reels, one row of `recommendation_reels`. The object columns (user, medias, target,
 * targetStatus, repost) are stored as JSON through Converters.
 */
@Entity(tableName = "recommendation_reels")
data class RecommendationReelsEntity(
    @PrimaryKey val id: Long,
    val user: Profile?,
    val description: String?,
    val hashtags: String?,
    val medias: List<Media>?,
    val createAt: Long?,
    val likesCount: Int,
    val superLikesCount: Int,
    val commentsCount: Int,
    val sharesCount: Int,
    val isLiked: Boolean,
    val isSelf: Boolean,
    val saved: Boolean,
    val viewCount: Long,
    val allowDownload: Boolean,
    val commentAvailable: Boolean,
    val hasAiBadge: Boolean,
    val isAdultContent: Boolean,
    val target: TargetAd?,
    val targetStatus: TargetStatus?,
    val repost: Repost?,
    val repostSaved: Boolean,
    val cachedMediaRatio: Float,
)
