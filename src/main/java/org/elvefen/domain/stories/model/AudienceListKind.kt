package org.elvefen.domain.stories.model

/**
 * Kind of an audience list: the close-friends list, a user-named list, or the deny list of
 * people the stories are hidden from. [server] is the wire value of `kind`.
 */
enum class AudienceListKind(private val server: String) {
    CLOSE_FRIENDS("close_friends"),
    CUSTOM("custom"),
    DENY("deny");

    fun toServer(): String = server

    companion object {
        /** Matched without regard to case; an unknown kind is read as a user-named list. */
        fun fromServer(value: String): AudienceListKind =
            entries.firstOrNull { it.server.equals(value.trim(), ignoreCase = true) } ?: CUSTOM
    }
}
