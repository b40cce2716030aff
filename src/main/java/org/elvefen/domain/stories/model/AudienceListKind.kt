package org.elvefen.domain.stories.model

/** The kind of an audience list, and its server name. */
enum class AudienceListKind(private val serverName: String) {
    CLOSE_FRIENDS("close_friends"),
    CUSTOM("custom"),
    DENY("deny");

    fun toServer(): String = serverName

    companion object {
        /** An unknown server name reads as [CUSTOM], a plain list of people. */
        fun fromServer(value: String): AudienceListKind =
            entries.firstOrNull { it.serverName == value } ?: CUSTOM
    }
}
