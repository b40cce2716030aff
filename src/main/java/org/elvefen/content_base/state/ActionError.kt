/*
 * Lists the seven kinds of action or lookup error as enum constants.
 */
package org.elvefen.content_base.state

enum class ActionError {
    FOLLOW,
    LIKE,
    BOOKMARK,
    DELETE,
    REPOST,
    SHARE,
    CONTENT_NOT_FOUND,
}
