package org.elvefen.request.models

/**
 * id may be null and is var, so callers can set it later.
 */
data class Repost(
    var id: Long?
)
