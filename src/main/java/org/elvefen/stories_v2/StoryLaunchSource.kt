/*
 * Carries how the stories viewer was launched through Android fragment arguments. toBundle
 * flattens each variant into a Bundle holding a type string plus that variant's own fields, and
 * fromBundle reads the type string back to rebuild the matching variant. Tray, user and self
 * launches expose their hero rectangle, avatar and author through WithHero, so callers can read
 * geometry without matching on each variant. Notification and reply launches carry no geometry.
 * The encoder and decoder must stay in step: a field written in toBundle but not read in
 * fromBundle comes back as its constructor default after a round trip.
 */
package org.elvefen.stories_v2

import android.os.Bundle
import androidx.core.os.bundleOf

/**
 * Where the stories viewer was opened from, plus the opening hero geometry.
 *
 * Encoded into the fragment arguments via [toBundle]; decoded with [fromBundle].
 */
sealed class StoryLaunchSource {

    /** Opened from a notification; [belongsTo] checks it against the current account. */
    data class FromNotification(
        val storyId: String,
        val expiresAtMs: Long,
        val accountKey: String,
        val showViewers: Boolean
    ) : StoryLaunchSource() {
        /**
         * A blank accountKey always gives false, even when currentAccount is also blank, so a
         * notification decoded without an account key (where fromBundle substitutes "") never
         * matches. A null current account also gives false, because a non-blank key cannot equal
         * null.
         */
        fun belongsTo(currentAccount: String?): Boolean =
            accountKey.isNotBlank() && accountKey == currentAccount
    }

    /** Opened from the stories tray. */
    data class FromTray(
        val userIndex: Int = 0,
        override val heroLeft: Int = 0,
        override val heroTop: Int = 0,
        override val heroRight: Int = 0,
        override val heroBottom: Int = 0,
        override val avatarUrl: String? = null,
        override val authorId: String? = null,
        /** Horizontal step between consecutive avatars in the source tray; 0 when unknown. */
        val trayStride: Float = 0f
    ) : StoryLaunchSource(), WithHero

    /** Opened for a specific user. */
    data class FromUser(
        val userId: String,
        override val heroLeft: Int = 0,
        override val heroTop: Int = 0,
        override val heroRight: Int = 0,
        override val heroBottom: Int = 0,
        override val avatarUrl: String? = null,
        val segmentId: String? = null,
        val showViewers: Boolean = false
    ) : StoryLaunchSource(), WithHero {
        /**
         * FromUser has no separate author field, so authorId mirrors userId. toBundle writes
         * userId under the shared author key, and fromBundle reads it back from that key as
         * userId.
         */
        override val authorId: String? get() = userId
    }

    /** Opened on the current user's own stories. */
    data class FromSelf(
        override val heroLeft: Int = 0,
        override val heroTop: Int = 0,
        override val heroRight: Int = 0,
        override val heroBottom: Int = 0,
        override val avatarUrl: String? = null,
        override val authorId: String? = null,
        /** Same meaning as [FromTray.trayStride]. */
        val trayStride: Float = 0f,
        /** Whether the hero is anchored to the tray. */
        val anchorToTray: Boolean = false,
        val segmentId: String? = null,
        val showViewers: Boolean = false
    ) : StoryLaunchSource(), WithHero

    /** Opened for replying to the story [storyId]. */
    data class FromStoryReply(val storyId: String) : StoryLaunchSource()

    /** Opening hero geometry; [hasHero] is true only for a non-empty rect. */
    sealed interface WithHero {
        /**
         * hasHero needs right > left and bottom > top, so the all-zero defaults read as no hero. A
         * rect with left 10 and right 10 is also empty, as is any rect with its edges swapped.
         */
        val heroLeft: Int
        val heroTop: Int
        val heroRight: Int
        val heroBottom: Int
        val avatarUrl: String?
        val authorId: String?
        val hasHero: Boolean get() = heroRight > heroLeft && heroBottom > heroTop
    }

    /** Fragment-argument encoding (geometry keys + an explicit launch type). */
    fun toBundle(): Bundle = when (this) {
        is FromTray -> bundleOf(
            KEY_TYPE to TYPE_TRAY,
            KEY_USER_INDEX to userIndex,
            KEY_HERO_L to heroLeft,
            KEY_HERO_T to heroTop,
            KEY_HERO_R to heroRight,
            KEY_HERO_B to heroBottom,
            KEY_AVATAR_URL to avatarUrl,
            KEY_AUTHOR_ID to authorId,
            KEY_TRAY_STRIDE to trayStride,
        )
        is FromStoryReply -> bundleOf(
            KEY_TYPE to TYPE_REPLY,
            KEY_STORY_ID to storyId,
        )
        is FromNotification -> bundleOf(
            KEY_TYPE to TYPE_NOTIFICATION,
            KEY_STORY_ID to storyId,
            KEY_EXPIRES_AT to expiresAtMs,
            KEY_ACCOUNT to accountKey,
            KEY_SHOW_VIEWERS to showViewers,
        )
        is FromUser -> bundleOf(
            KEY_TYPE to TYPE_USER,
            KEY_AUTHOR_ID to userId,
            KEY_HERO_L to heroLeft,
            KEY_HERO_T to heroTop,
            KEY_HERO_R to heroRight,
            KEY_HERO_B to heroBottom,
            KEY_AVATAR_URL to avatarUrl,
            KEY_SEGMENT_ID to segmentId,
            KEY_SHOW_VIEWERS to showViewers,
        )
        is FromSelf -> bundleOf(
            KEY_TYPE to TYPE_SELF,
            KEY_HERO_L to heroLeft,
            KEY_HERO_T to heroTop,
            KEY_HERO_R to heroRight,
            KEY_HERO_B to heroBottom,
            KEY_AVATAR_URL to avatarUrl,
            KEY_AUTHOR_ID to authorId,
            KEY_TRAY_STRIDE to trayStride,
            KEY_ANCHOR_TRAY to anchorToTray,
            KEY_SEGMENT_ID to segmentId,
            KEY_SHOW_VIEWERS to showViewers,
        )
    }

    /**
     * Apart from the type key, each key names the same field in every variant that writes it. That
     * is why the hero, avatar, author, segment, show-viewers and story id reads in fromBundle use
     * one key per field regardless of variant.
     */
    companion object {
        private const val KEY_TYPE = "story_launch_type"
        private const val KEY_USER_INDEX = "story_user_index"
        private const val KEY_HERO_L = "story_hero_l"
        private const val KEY_HERO_T = "story_hero_t"
        private const val KEY_HERO_R = "story_hero_r"
        private const val KEY_HERO_B = "story_hero_b"
        private const val KEY_AVATAR_URL = "story_avatar_url"
        private const val KEY_AUTHOR_ID = "story_author_id"
        private const val KEY_SEGMENT_ID = "story_segment_id"
        private const val KEY_SHOW_VIEWERS = "story_show_viewers"
        private const val KEY_TRAY_STRIDE = "story_tray_stride"
        private const val KEY_ANCHOR_TRAY = "story_anchor_tray"
        private const val KEY_STORY_ID = "story_id"
        private const val KEY_EXPIRES_AT = "story_notification_expiry"
        private const val KEY_ACCOUNT = "story_notification_account"

        private const val TYPE_TRAY = "tray"
        private const val TYPE_USER = "user"
        /**
         * Only this exact string decodes as a notification. Any other value falls through to the
         * tray branch in fromBundle.
         */
        private const val TYPE_NOTIFICATION = "notification_v2"
        private const val TYPE_REPLY = "reply"
        private const val TYPE_SELF = "self"

        /**
         * Decodes the fragment arguments. A null bundle or a null/unknown launch type resolves
         * to a tray source.
         */
        fun fromBundle(args: Bundle?): StoryLaunchSource {
            // A null bundle yields an all-default tray source: userIndex 0, a zero rect so hasHero
            // is false, null avatar and author, and stride 0f.
            if (args == null) return FromTray()
            // Missing keys fall back to Bundle defaults: 0 for ints and longs, 0f for floats,
            // false for booleans and null for strings. The non-null String fields get "" instead
            // of null. Both a missing type and an unrecognised type reach the else branch and
            // decode as a tray source.
            return when (args.getString(KEY_TYPE)) {
                // A missing expiry reads as 0. A missing account reads as "", which makes
                // belongsTo return false for every account.
                TYPE_NOTIFICATION -> FromNotification(
                    storyId = args.getString(KEY_STORY_ID) ?: "",
                    expiresAtMs = args.getLong(KEY_EXPIRES_AT),
                    accountKey = args.getString(KEY_ACCOUNT) ?: "",
                    showViewers = args.getBoolean(KEY_SHOW_VIEWERS),
                )
                // Every field that the FromSelf branch of toBundle writes is read back here under
                // the same key, so a self launch round-trips unchanged.
                TYPE_SELF -> FromSelf(
                    heroLeft = args.getInt(KEY_HERO_L),
                    heroTop = args.getInt(KEY_HERO_T),
                    heroRight = args.getInt(KEY_HERO_R),
                    heroBottom = args.getInt(KEY_HERO_B),
                    avatarUrl = args.getString(KEY_AVATAR_URL),
                    authorId = args.getString(KEY_AUTHOR_ID),
                    trayStride = args.getFloat(KEY_TRAY_STRIDE),
                    anchorToTray = args.getBoolean(KEY_ANCHOR_TRAY),
                    segmentId = args.getString(KEY_SEGMENT_ID),
                    showViewers = args.getBoolean(KEY_SHOW_VIEWERS),
                )
                // userId is read from the author key because toBundle stores it there. If the key
                // is missing, userId becomes "", so authorId is "" rather than null.
                TYPE_USER -> FromUser(
                    userId = args.getString(KEY_AUTHOR_ID) ?: "",
                    heroLeft = args.getInt(KEY_HERO_L),
                    heroTop = args.getInt(KEY_HERO_T),
                    heroRight = args.getInt(KEY_HERO_R),
                    heroBottom = args.getInt(KEY_HERO_B),
                    avatarUrl = args.getString(KEY_AVATAR_URL),
                    segmentId = args.getString(KEY_SEGMENT_ID),
                    showViewers = args.getBoolean(KEY_SHOW_VIEWERS),
                )
                // Only the story id is stored for a reply. A missing id becomes "" rather than
                // null.
                TYPE_REPLY -> FromStoryReply(storyId = args.getString(KEY_STORY_ID) ?: "")
                else -> FromTray(
                    userIndex = args.getInt(KEY_USER_INDEX, 0),
                    heroLeft = args.getInt(KEY_HERO_L),
                    heroTop = args.getInt(KEY_HERO_T),
                    heroRight = args.getInt(KEY_HERO_R),
                    heroBottom = args.getInt(KEY_HERO_B),
                    avatarUrl = args.getString(KEY_AVATAR_URL),
                    authorId = args.getString(KEY_AUTHOR_ID),
                    trayStride = args.getFloat(KEY_TRAY_STRIDE),
                )
            }
        }
    }
}
