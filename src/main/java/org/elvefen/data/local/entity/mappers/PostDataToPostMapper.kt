/*
 * Converts a server PostData into one of the local post entity classes, chosen by the Type given
 * at construction. Media items go through MediaDataToMediaMapper and the author through
 * ProfileDataToProfileMapper, so those mappers decide how nested data is stored. Every branch
 * fills the same fields and only the concrete class differs, which keeps each feed's posts in
 * their own entity type. The isMy flag comes from the constructor rather than from the data, so
 * one mapper instance stamps the same value on every post it transforms.
 */
package org.elvefen.data.local.entity.mappers

import io.realm.RealmList
import java.lang.reflect.Type
import org.elvefen.data.local.entity.CollectedPost
import org.elvefen.data.local.entity.LikedPost
import org.elvefen.data.local.entity.Media
import org.elvefen.data.local.entity.MyPost
import org.elvefen.data.local.entity.Post
import org.elvefen.data.local.entity.SharePost
import org.elvefen.data.local.entity.SubsPost
import org.elvefen.data.local.entity.UserPost
import org.elvefen.request.models.PostData

/**
 * type is matched by equality against class objects, so it must be exactly one of the listed post
 * classes; any other Type, including a subclass or a generic type, yields a SharePost.
 */
class PostDataToPostMapper(private var isMy: Boolean, private val type: Type) {
    /**
     * Builds new objects on every call with nothing cached, so transforming the same PostData
     * twice gives two separate entities with equal fields.
     */
    fun transform(data: PostData): Post {

        // Always a fresh, non-null RealmList: when data.medias is null or empty the post gets an
        // empty list, never null.
        val medias = RealmList<Media>()
        if (data.medias != null) {
            data.medias?.forEach {
                // Items are appended in source order; each position field is copied as given and
                // is not recomputed from the list index.
                medias.add(MediaDataToMediaMapper().transform(it))
            }
        }
        // A mapper built with UserPost::class.java takes the UserPost branch, while one built with
        // Post::class.java matches none of the branches and falls through to SharePost.
        return when (type) {
            MyPost::class.java -> {
                // Timestamps are stored as the time value of create_at and modified_at and stay
                // null when the source date is absent; user is null when data.user is null.
                MyPost(
                    id = data.id,
                    user = ProfileDataToProfileMapper().transform(data.user),
                    description = data.description,
                    hashtags = data.hashtags,
                    medias = medias,
                    create_at = data.create_at?.time,
                    modified_at = data.modified_at?.time,
                    likes_count = data.likes_count,
                    comments_count = data.comments_count,
                    collections_count = data.collections_count,
                    isMy = isMy,
                    isSelf = data.isSelf,
                    is_liked = data.is_liked,
                    is_collected = data.is_collected,
                    view_count = data.view_count,
                    allow_download = data.allow_download,
                    comment_available = data.comment_available
                )
            }

            // Same field set as MyPost; a field added to one branch must be added to all six, or
            // the entities of the other feeds will lack it.
            SubsPost::class.java -> {
                SubsPost(
                    id = data.id,
                    user = ProfileDataToProfileMapper().transform(data.user),
                    description = data.description,
                    isSelf = data.isSelf,
                    hashtags = data.hashtags,
                    medias = medias,
                    create_at = data.create_at?.time,
                    modified_at = data.modified_at?.time,
                    likes_count = data.likes_count,
                    comments_count = data.comments_count,
                    collections_count = data.collections_count,
                    isMy = isMy,
                    is_liked = data.is_liked,
                    is_collected = data.is_collected,
                    view_count = data.view_count,
                    allow_download = data.allow_download,
                    comment_available = data.comment_available
                )
            }

            CollectedPost::class.java -> {
                CollectedPost(
                    id = data.id,
                    user = ProfileDataToProfileMapper().transform(data.user),
                    description = data.description,
                    hashtags = data.hashtags,
                    isSelf = data.isSelf,
                    medias = medias,
                    create_at = data.create_at?.time,
                    modified_at = data.modified_at?.time,
                    likes_count = data.likes_count,
                    comments_count = data.comments_count,
                    collections_count = data.collections_count,
                    isMy = isMy,
                    is_liked = data.is_liked,
                    is_collected = data.is_collected,
                    view_count = data.view_count,
                    allow_download = data.allow_download,
                    comment_available = data.comment_available
                )
            }

            LikedPost::class.java -> {
                // isMy here is the constructor flag, not derived from data.isSelf, so the two
                // values can disagree for the same post.
                LikedPost(
                    id = data.id,
                    user = ProfileDataToProfileMapper().transform(data.user),
                    description = data.description,
                    hashtags = data.hashtags,
                    medias = medias,
                    isSelf = data.isSelf,
                    create_at = data.create_at?.time,
                    modified_at = data.modified_at?.time,
                    likes_count = data.likes_count,
                    comments_count = data.comments_count,
                    collections_count = data.collections_count,
                    isMy = isMy,
                    is_liked = data.is_liked,
                    is_collected = data.is_collected,
                    view_count = data.view_count,
                    allow_download = data.allow_download,
                    comment_available = data.comment_available
                )
            }

            UserPost::class.java -> {
                UserPost(
                    id = data.id,
                    user = ProfileDataToProfileMapper().transform(data.user),
                    description = data.description,
                    hashtags = data.hashtags,
                    medias = medias,
                    create_at = data.create_at?.time,
                    modified_at = data.modified_at?.time,
                    isSelf = data.isSelf,
                    likes_count = data.likes_count,
                    comments_count = data.comments_count,
                    collections_count = data.collections_count,
                    isMy = isMy,
                    is_liked = data.is_liked,
                    is_collected = data.is_collected,
                    view_count = data.view_count,
                    allow_download = data.allow_download,
                    comment_available = data.comment_available
                )
            }

            else -> {
                // Fallback for every type not matched above, SharePost::class.java included.
                SharePost(
                    id = data.id,
                    user = ProfileDataToProfileMapper().transform(data.user),
                    description = data.description,
                    hashtags = data.hashtags,
                    medias = medias,
                    isSelf = data.isSelf,
                    create_at = data.create_at?.time,
                    modified_at = data.modified_at?.time,
                    likes_count = data.likes_count,
                    comments_count = data.comments_count,
                    collections_count = data.collections_count,
                    isMy = isMy,
                    is_liked = data.is_liked,
                    is_collected = data.is_collected,
                    view_count = data.view_count,
                    allow_download = data.allow_download,
                    comment_available = data.comment_available
                )
            }
        }
    }
}
