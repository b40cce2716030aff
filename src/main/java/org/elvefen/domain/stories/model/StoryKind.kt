/*
 * The four kinds a story may have, as carried by StoryDraft.kind.
 */
package org.elvefen.domain.stories.model

enum class StoryKind {
    PHOTO,
    VIDEO,
    TEXT,
    REPOST,
}
