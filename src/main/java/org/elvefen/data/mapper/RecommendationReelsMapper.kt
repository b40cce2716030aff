package org.elvefen.data.mapper

import org.elvefen.data.local.entity.RecommendationReelsEntity
import org.elvefen.domain.model.Post

class RecommendationReelsMapper {

    /**
     * No value is converted here, and nested objects such as user, medias, target and repost are
     * handed over as the same references, not deep copies.
     */
    fun toEntity(post: Post): RecommendationReelsEntity {
        return RecommendationReelsEntity(
            id = post.id,
            user = post.user,
            description = post.description,
            hashtags = post.hashtags,
            medias = post.medias,
            createAt = post.createAt,
            likesCount = post.likesCount,
            superLikesCount = post.superLikesCount,
            commentsCount = post.commentsCount,
            sharesCount = post.sharesCount,
            isLiked = post.isLiked,
            isSelf = post.isSelf,
            saved = post.saved,
            viewCount = post.viewCount,
            allowDownload = post.allowDownload,
            commentAvailable = post.commentAvailable,
            hasAiBadge = post.hasAiBadge,
            isAdultContent = post.isAdultContent,
            target = post.target,
            targetStatus = post.targetStatus,
            repost = post.repost,
            repostSaved = post.repostSaved,
            cachedMediaRatio = post.cachedMediaRatio,
        )
    }

    /**
     * Counts and flags such as likesCount, isLiked and saved come back exactly as they were when
     * the entity was written, with nothing refreshed.
     */
    fun toDomain(entity: RecommendationReelsEntity): Post {
        return Post(
            id = entity.id,
            user = entity.user,
            description = entity.description,
            hashtags = entity.hashtags,
            medias = entity.medias,
            createAt = entity.createAt,
            likesCount = entity.likesCount,
            superLikesCount = entity.superLikesCount,
            commentsCount = entity.commentsCount,
            sharesCount = entity.sharesCount,
            isLiked = entity.isLiked,
            isSelf = entity.isSelf,
            saved = entity.saved,
            viewCount = entity.viewCount,
            allowDownload = entity.allowDownload,
            commentAvailable = entity.commentAvailable,
            hasAiBadge = entity.hasAiBadge,
            isAdultContent = entity.isAdultContent,
            target = entity.target,
            targetStatus = entity.targetStatus,
            repost = entity.repost,
            repostSaved = entity.repostSaved,
            cachedMediaRatio = entity.cachedMediaRatio,
        )
    }
}
