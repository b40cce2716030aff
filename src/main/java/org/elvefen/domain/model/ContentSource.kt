package org.elvefen.domain.model

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle

/**
 * Describes where posts for a feed screen should be loaded from.
 *
 * Encodes source + key so it can be written to a Bundle and read back
 * from a Bundle or a SavedStateHandle.
 */
sealed class ContentSource {

    /**
     * All four keys are always written, and fields a source lacks are stored as 0, 0L or "". The
     * user ID is stored as Int and the post ID as Long to match the getInt/getLong reads; a type
     * mismatch makes those reads return the default.
     */
    fun toBundle(): Bundle = bundleOf(
        KEY_SOURCE   to when (this) {
            is Recommendations       -> TYPE_RECOMMENDATIONS
            is ReelsRecommendations  -> TYPE_REELS_RECOMMENDATIONS
            is Subscriptions         -> TYPE_SUBSCRIPTIONS
            is Collections           -> TYPE_COLLECTIONS
            is MyContent             -> TYPE_MY_CONTENT
            is MyReposts             -> TYPE_MY_REPOSTS
            is UserContent           -> TYPE_USER_CONTENT
            is UserReposts           -> TYPE_USER_REPOSTS
            is Single                -> TYPE_SINGLE
            is SharedPost     -> TYPE_SHARED
        },
        KEY_USER_ID  to if (this is UserContent) userId else if (this is UserReposts) userId else 0,
        KEY_POST_ID  to if (this is Single) postId
                        else if (this is SharedPost) postId
                        else 0L,
        KEY_SHARE_ID to if (this is SharedPost) shareId else ""
    )

    companion object {
        private const val KEY_SOURCE  = "content_source"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_POST_ID = "post_id"
        private const val KEY_SHARE_ID = "share_id"

        // resolve matches on these stored strings, so each must stay distinct.
        private const val TYPE_RECOMMENDATIONS          = "Recommendations"
        private const val TYPE_REELS_RECOMMENDATIONS    = "ReelsRecommendations"
        private const val TYPE_SUBSCRIPTIONS            = "Subscriptions"
        private const val TYPE_COLLECTIONS              = "Collections"
        private const val TYPE_MY_CONTENT               = "MyContent"
        private const val TYPE_MY_REPOSTS               = "MyReposts"
        private const val TYPE_USER_CONTENT             = "UserContent"
        private const val TYPE_USER_REPOSTS             = "UserReposts"
        private const val TYPE_SINGLE                   = "Single"
        private const val TYPE_SHARED            = "Shared"

        // A null bundle, or one without the source key, yields ReelsRecommendations. Absent IDs
        // read as 0, 0L and "".
        fun fromBundle(bundle: Bundle?): ContentSource {
            if (bundle == null) return ReelsRecommendations
            val type     = bundle.getString(KEY_SOURCE) ?: return ReelsRecommendations
            val userId   = bundle.getInt(KEY_USER_ID, 0)
            val postId   = bundle.getLong(KEY_POST_ID, 0L)
            val shareId  = bundle.getString(KEY_SHARE_ID, "")

            return resolve(type = type, userId = userId, postId = postId, shareId = shareId)
        }

        // Uses the same keys and defaults as fromBundle, so both entry points decode a source the
        // same way.
        fun fromSavedStateHandle(handle: SavedStateHandle): ContentSource {
            val type  = handle.get<String>(KEY_SOURCE) ?: return ReelsRecommendations
            val userId = handle.get<Int>(KEY_USER_ID) ?: 0
            val postId = handle.get<Long>(KEY_POST_ID) ?: 0L
            val shareId = handle.get<String>(KEY_SHARE_ID) ?: ""
            return resolve(type = type, userId = userId, postId = postId, shareId = shareId)
        }

        // An unknown type decodes as ReelsRecommendations. A new subclass needs a TYPE constant, a
        // toBundle branch (the compiler forces that one) and a branch here (nothing forces it;
        // without it the new source silently comes back as ReelsRecommendations).
        private fun resolve(type: String, userId: Int, postId: Long, shareId: String): ContentSource =
            when (type) {
                TYPE_USER_CONTENT             -> UserContent(userId = userId)
                TYPE_USER_REPOSTS             -> UserReposts(userId = userId)
                TYPE_SINGLE                   -> Single(postId = postId)
                TYPE_SHARED                   -> SharedPost(postId = postId, shareId = shareId)
                TYPE_SUBSCRIPTIONS            -> Subscriptions
                TYPE_COLLECTIONS              -> Collections
                TYPE_MY_CONTENT               -> MyContent
                TYPE_MY_REPOSTS               -> MyReposts
                TYPE_RECOMMENDATIONS          -> Recommendations
                TYPE_REELS_RECOMMENDATIONS    -> ReelsRecommendations
                else                          -> ReelsRecommendations
            }
    }

    /** Open a shared post. */
    data class SharedPost(val shareId: String, val postId: Long = 0L) : ContentSource()

    /** Open a single post by ID. */
    data class Single(val postId: Long) : ContentSource()

    /** Posts posted by a specific user (from profile). */
    data class UserContent(val userId: Int) : ContentSource()

    /** Posts reposted by a specific user (from profile). */
    data class UserReposts(val userId: Int) : ContentSource()

    /** My own posted content. */
    data object MyContent : ContentSource()

    /** Posts I've reposted (owned by other users). */
    data object MyReposts : ContentSource()

    /** My saved collections/bookmarks. */
    data object Collections : ContentSource()

    /** Subscriptions feed. */
    data object Subscriptions : ContentSource()

    /** Main recommendations feed. */
    data object Recommendations : ContentSource()

    /** Recommendations feed for Reels mode. */
    data object ReelsRecommendations : ContentSource()

    /**
     * Cache key, or null when caching is not applicable for this source/type.
     * Only the subscriptions post feed and the reels recommendations are cached.
     */
    fun cacheKey(contentType: ContentType): String? = when {
        /**
         * Subscriptions is cached only for POST, while ReelsRecommendations is cached for every
         * content type. For example, Subscriptions with REELS gives null.
         */
        this is Subscriptions  && contentType == ContentType.POST -> "subscriptions"
        this is ReelsRecommendations -> "reels_recommendations"
        else -> null
    }
}
