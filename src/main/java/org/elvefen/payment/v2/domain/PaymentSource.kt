/*
 * Maps payment entry points to the strings sent on the wire. normalize turns loosely formatted
 * incoming strings back into those entries.
 */
package org.elvefen.payment.v2.domain

enum class PaymentSource(
    val wireValue: String,
) {
    SETTINGS(wireValue = "settings"),
    PROFILE(wireValue = "profile"),
    CHAT(wireValue = "chat"),
    OTHER(wireValue = "other"),
    GUESTS(wireValue = "guests"),
    USER_LEVEL(wireValue = "user_level"),
    POST_LIMIT_EXCEEDED(wireValue = "post_limit_exceeded"),
    /**
     * The wire value is plural while the constant name is singular, and normalize matches the wire
     * form.
     */
    STORY_VIEWERS(wireValue = "stories_viewers"),
    STORY_AUDIENCE(wireValue = "stories_audience"),
    DIALOG_LIST(wireValue = "dialog_list"),
    UNKNOWN(wireValue = "unknown"),
    ;

    companion object {
        /**
         * Trims and lowercases the input before matching and also accepts alternate names such as
         * 'account_status' or 'conversation_list'. For example, ' Chat ' gives CHAT, while null,
         * blank or unmatched text gives UNKNOWN.
         */
        fun normalize(raw: String?): PaymentSource =
            when (raw?.trim()?.lowercase()) {
                "account_status", "settings" -> SETTINGS
                "user_profile", "profile" -> PROFILE
                "conversation", "chat" -> CHAT
                "other" -> OTHER
                "guests" -> GUESTS
                "user_level" -> USER_LEVEL
                "post_limit_exceeded" -> POST_LIMIT_EXCEEDED
                "stories_viewers" -> STORY_VIEWERS
                "stories_audience" -> STORY_AUDIENCE
                "conversation_list", "dialog_list" -> DIALOG_LIST
                else -> UNKNOWN
            }
    }
}
