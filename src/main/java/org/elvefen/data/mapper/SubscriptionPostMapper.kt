/*
 * Copies a domain Post into a SubscriptionPostEntity for local storage and rebuilds a Post from
 * it. It carries the same field list as the reels mapper, one name to one name. Both methods must
 * list the same fields; a field missing on either side is silently dropped when a post is cached
 * and read back.
 */
package org.elvefen.data.mapper

import org.elvefen.data.local.entity.SubscriptionPostEntity
import org.elvefen.domain.model.Post

/**
 * Holds no state, so one instance can serve any number of conversions.
 */
class SubscriptionPostMapper() {

    /**
     * Values are assigned without conversion, so nullability and defaults come from the Post as
     * given, and nested objects are shared with it, not copied.
     */
    fun toEntity(post: Post): SubscriptionPostEntity {
        return SubscriptionPostEntity(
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
     * The rebuilt Post reflects the stored snapshot, including cachedMediaRatio and the repost
     * data, exactly as the entity holds them.
     */
    fun toDomain(entity: SubscriptionPostEntity): Post {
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
