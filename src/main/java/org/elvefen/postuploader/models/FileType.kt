package org.elvefen.postuploader.models

/**
 * Type of file being uploaded.
 */
enum class FileType {
    /**
     * Each file in a post is tagged with one of these kinds.
     */
    PHOTO,
    VIDEO,
    VIDEO_COVER,
    MUSIC
}
