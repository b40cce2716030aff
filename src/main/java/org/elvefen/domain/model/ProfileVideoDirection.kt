package org.elvefen.domain.model

/** Which way a profile's video list is paged from an anchor video. */
enum class ProfileVideoDirection {
    NEWER,
    OLDER,
}
