/*
 * Keeps in-memory overrides for posts and users (likes, super likes, bookmarks, reposts, follows,
 * edits, comment and share counts, target statuses and deletions) and layers them onto Post
 * objects that come from elsewhere. Setters write into concurrent maps, and most bump stateVersion
 * so collectors know to run applyOverrides again; setDelete also bumps deleteVersion.
 * applyOverrides copies only the fields that have an override. applyOverridesWithStatus adds the
 * target status override, checked against the status the post currently reports.
 */
package org.elvefen.content_base.state

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ContentStateStore {
    /**
     * Pairs the on/off flag with the count shown beside it, so one map write changes both
     * together.
     */
    data class ToggleState(
        val active: Boolean,
        val count: Int,
    )

    private val likes = ConcurrentHashMap<Long, ToggleState>()
    private val superLikes = ConcurrentHashMap<Long, Int>()
    private val bookmarks = ConcurrentHashMap<Long, ToggleState>()
    private val follows = ConcurrentHashMap<String, Boolean>()
    private val reposts = ConcurrentHashMap<Long, Boolean>()
    private val edits = ConcurrentHashMap<Long, EditState>()
    private val commentCounts = ConcurrentHashMap<Long, Int>()

    private val shareCounts = ConcurrentHashMap<Long, Int>()

    private val targetStatuses = ConcurrentHashMap<Long, TargetStatusOverride>()

    /**
     * Ids stay here after their overrides are cleared, so isDeleted keeps answering true; nothing
     * in this class removes them.
     */
    private val deletedIds: MutableSet<Long> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    // Bumped after most override updates so observers can re-apply the overrides.
    private val _stateVersion = MutableStateFlow(0)
    val stateVersion: StateFlow<Int> = _stateVersion.asStateFlow()

    /**
     * Changes only in setDelete, so collectors of this flow see removals and no other updates.
     */
    private val _deleteVersion = MutableStateFlow(0)
    val deleteVersion: StateFlow<Int> = _deleteVersion.asStateFlow()

    fun setLike(
        postId: Long,
        isLiked: Boolean,
        likesCount: Int,
    ) {
        likes[postId] = ToggleState(isLiked, likesCount)
        _stateVersion.value++
    }

    fun setBookmark(
        postId: Long,
        isSaved: Boolean,
        collectionsCount: Int,
    ) {
        bookmarks[postId] = ToggleState(isSaved, collectionsCount)
        _stateVersion.value++
    }

    fun setRepost(
        postId: Long,
        isReposted: Boolean,
    ) {
        reposts[postId] = isReposted
        _stateVersion.value++
    }

    fun setFollow(
        userId: String,
        isFollowed: Boolean,
    ) {
        follows[userId] = isFollowed
        _stateVersion.value++
    }

    /**
     * Records the id, then drops every override keyed by this post. A later applyOverrides for the
     * same id can then change only the author's follow flag, because follows are keyed by user id.
     */
    fun setDelete(postId: Long) {
        deletedIds.add(postId)
        likes.remove(postId)
        superLikes.remove(postId)
        bookmarks.remove(postId)
        reposts.remove(postId)
        edits.remove(postId)
        commentCounts.remove(postId)
        shareCounts.remove(postId)
        targetStatuses.remove(postId)
        _stateVersion.value++
        _deleteVersion.value++
    }

    fun recordSuperLikeSent(
        postId: Long,
        newSuperLikeCount: Int,
        newCommentCount: Int,
        followAuthorId: String? = null,
    ) {
        // Negative counts are stored as zero, for example -3 becomes 0. A non-null followAuthorId
        // also marks that author as followed in the same update.
        superLikes[postId] = newSuperLikeCount.coerceAtLeast(0)
        commentCounts[postId] = newCommentCount.coerceAtLeast(0)
        if (followAuthorId != null) follows[followAuthorId] = true
        _stateVersion.value++
    }

    fun setDescription(
        postId: Long,
        description: String?,
    ) {
        val prev = edits[postId]
        // Only the description is replaced; both settings fields carry over from the previous
        // entry. A null description still falls back to the post's own text in applyOverrides.
        edits[postId] =
            EditState(description, prev?.commentAvailable, prev?.downloadAvailable)
        _stateVersion.value++
    }

    fun setSettings(
        postId: Long,
        commentAvailable: Boolean?,
        downloadAvailable: Boolean?,
    ) {
        val prev = edits[postId]
        // Null arguments keep the previous value rather than clearing it. For example,
        // setSettings(id, null, true) after commentAvailable was set to false leaves comments off
        // and turns downloads on.
        edits[postId] =
            EditState(
                description = prev?.description,
                commentAvailable = commentAvailable ?: prev?.commentAvailable,
                downloadAvailable = downloadAvailable ?: prev?.downloadAvailable,
            )
    }

    /**
     * Sets the comment count override for the given post, clamped at zero.
     */
    fun setCommentCount(
        postId: Long,
        count: Int,
    ) {
        commentCounts[postId] = count.coerceAtLeast(0)
        _stateVersion.value++
    }

    /**
     * Increment the share counter for the given post. Initializes with the
     * given baseline count on first forward, so the value compounds on top
     * of it instead of starting from zero.
     *
     * The counter saturates at Int.MAX_VALUE.
     */
    fun recordForward(
        postId: Long,
        baselineCount: Int,
    ) {
        // compute runs atomically per key, so concurrent forwards don't lose increments. With
        // baseline 7, the first forward stores 8; the next stores 9 whatever baseline it passes,
        // since the baseline is read only when no value exists yet.
        shareCounts.compute(postId) { _, current ->
            val base = current ?: baselineCount.coerceAtLeast(0)
            if (base == Int.MAX_VALUE) base else base + 1
        }
        _stateVersion.value++
    }

    fun isDeleted(postId: Long) = postId in deletedIds

    /**
     * The override applies only while the post still reports [baseline] as its status.
     */
    fun setTargetStatus(
        postId: Long,
        baseline: org.elvefen.request.models.TargetStatus?,
        newValue: org.elvefen.request.models.TargetStatus,
    ) {
        // A null baseline means the override matches only while the post reports no status.
        targetStatuses[postId] = TargetStatusOverride(baseline, newValue)
    }

    fun applyOverrides(post: org.elvefen.domain.model.Post): org.elvefen.domain.model.Post {
        val likeOverride = likes[post.id]
        val superLikeOverride = superLikes[post.id]
        val bookmarkOverride = bookmarks[post.id]
        val repostOverride = reposts[post.id]
        val followOverride = post.user?.id?.let { follows[it] }
        val editOverride = edits[post.id]
        val commentOverride = commentCounts[post.id]
        val shareOverride = shareCounts[post.id]
        // Returns the same instance when nothing applies. Target status is not checked here
        // because applyOverridesWithStatus handles it.
        if (likeOverride == null && superLikeOverride == null && bookmarkOverride == null &&
            repostOverride == null &&
            followOverride == null && editOverride == null && commentOverride == null &&
            shareOverride == null
        ) {
            return post
        }
        // Each field falls back through ?: to the post's own value, so an override can never set a
        // field to null.
        val followedUser =
            if (followOverride != null) post.user?.copy(isSubscribed = followOverride) else post.user
        return post.copy(
            user = followedUser,
            description = editOverride?.description ?: post.description,
            isLiked = likeOverride?.active ?: post.isLiked,
            likesCount = likeOverride?.count ?: post.likesCount,
            superLikesCount = superLikeOverride ?: post.superLikesCount,
            commentsCount = commentOverride ?: post.commentsCount,
            sharesCount = shareOverride ?: post.sharesCount,
            saved = bookmarkOverride?.active ?: post.saved,
            collectionsCount = bookmarkOverride?.count ?: post.collectionsCount,
            repostSaved = repostOverride ?: post.repostSaved,
            commentAvailable = editOverride?.commentAvailable ?: post.commentAvailable,
            allowDownload = editOverride?.downloadAvailable ?: post.allowDownload,
        )
    }

    fun applyOverridesWithStatus(post: org.elvefen.domain.model.Post): org.elvefen.domain.model.Post {
        val base = applyOverrides(post)
        val newStatus = resolveTargetStatus(post)
        // Compares by identity and copies only when the resolved status object differs from the
        // post's own.
        return if (newStatus !== post.targetStatus) base.copy(targetStatus = newStatus) else base
    }

    // A baseline mismatch drops the override and keeps the post's own status.
    private fun resolveTargetStatus(
        post: org.elvefen.domain.model.Post,
    ): org.elvefen.request.models.TargetStatus? {
        // Reading has a side effect. With baseline A and value B, a post reporting A resolves to
        // B; once the post reports C, the entry is removed and C is returned from then on.
        val override = targetStatuses[post.id] ?: return post.targetStatus
        return if (override.baseline != post.targetStatus) {
            targetStatuses.remove(post.id)
            post.targetStatus
        } else {
            override.value
        }
    }

    /**
     * These getters return null when no override has been recorded for the key.
     */
    fun getLike(postId: Long): ToggleState? = likes[postId]

    fun getSuperLike(postId: Long): Int? = superLikes[postId]

    fun getBookmark(postId: Long): ToggleState? = bookmarks[postId]

    fun getCommentCount(postId: Long): Int? = commentCounts[postId]

    fun getShareCount(postId: Long): Int? = shareCounts[postId]

    fun getFollow(userId: String): Boolean? = follows[userId]

    data class EditState(
        val description: String? = null,
        val commentAvailable: Boolean? = null,
        val downloadAvailable: Boolean? = null,
    )

    /**
     * value is used only while the post's status equals baseline.
     */
    data class TargetStatusOverride(
        val baseline: org.elvefen.request.models.TargetStatus?,
        val value: org.elvefen.request.models.TargetStatus,
    )
}
