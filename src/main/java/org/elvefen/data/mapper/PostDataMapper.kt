/*
 * Converts a request-layer PostData into the domain Post, handing media and author conversion to
 * the two mappers and copying counters, viewer flags and settings straight across. The media list
 * is built first and feeds both the medias field and the cached media ratio.
 */
package org.elvefen.data.mapper

import org.elvefen.domain.model.Post
import org.elvefen.domain.model.TargetAction
import org.elvefen.domain.model.TargetAd
import org.elvefen.request.models.PostData

/**
 * Both mappers default to new instances, so callers can pass their own.
 */
class PostDataMapper(
    private val mediaMapper: MediaDataMapper = MediaDataMapper(),
    private val profileMapper: ProfileDataMapper = ProfileDataMapper(),
) : Mapper<PostData, Post> {
    override fun transform(data: PostData): Post {
        // A null media list becomes an empty list, so the ratio calculation never receives null.
        val medias = data.contentV2.medias?.map { mediaMapper.transform(it) } ?: emptyList()
        // A target becomes a TargetAd only when present; its id is turned into a string, and null
        // phone numbers become an empty list.
        return Post(
            id = data.id,
            user = profileMapper.transform(data.user),
            description = data.description,
            hashtags = data.hashtags,
            medias = medias,
            createAt = data.createAt?.time,
            likesCount = data.likesCount,
            superLikesCount = data.superLikesCount,
            commentsCount = data.commentsCount,
            isLiked = data.is_liked,
            isSelf = data.isSelf,
            saved = data.isCollected,
            viewCount = data.viewCount,
            allowDownload = data.settings.allowDownload,
            commentAvailable = data.settings.commentAvailable,
            hasAiBadge = data.settings.hasAiBadge,
            isAdultContent = data.settings.isAdultContent,
            target = data.target?.let { target ->
                TargetAd(
                    campaignId = target.id.toString(),
                    eventId = target.eventId,
                    action = TargetAction.fromCode(target.type),
                    extraData = target.extraData,
                    phoneNumbers = target.phoneNumbers?.toList().orEmpty()
                )
            },
            targetStatus = data.targetStatus,
            repost = data.repost,
            cachedMediaRatio = Post.calculateMediaRatio(medias)
        )
    }
}
