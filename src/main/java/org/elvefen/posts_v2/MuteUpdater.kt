package org.elvefen.posts_v2

/**
 * Applies the emitted mute flag to the bound [PostFragmentVH].
 */
internal fun applyMuteUpdate(
    vh: PostFragmentVH,
    muted: Boolean,
) {
    // Runs on every emission, including repeats of the same flag.
    vh.updateMute(muted)
}
