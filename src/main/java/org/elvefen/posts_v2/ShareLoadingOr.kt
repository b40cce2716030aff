package org.elvefen.posts_v2

/**
 * Folds a fragment's own loading flag with the share-flow loading flag
 * for the spinner that [PostFragment]'s share actions raise.
 */
internal fun shareLoadingOr(local: Boolean, share: Boolean): Boolean =
    local || share
