package org.elvefen.stories_v2

import org.elvefen.stories_v2.transition.FlyingAvatarView
import org.elvefen.stories_v2.transition.StoryHeroClip

/**
 * Drives the open morph: on every animated progress it moves the [StoryHeroClip] toward
 * the full viewer, mirrors the progress onto the dim scrim and flies the [FlyingAvatarView]
 * from its start rect to the header rect.
 */
private class OpenMorphUpdateListener(
    private val clip: StoryHeroClip,
    private val fragment: StoriesViewerFragment,
    private val fly: FlyingAvatarView?,
    private val rect: android.graphics.Rect,
    private val header: android.graphics.Rect,
    private val headerHidden: kotlin.jvm.internal.Ref.BooleanRef,
) : android.animation.ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: android.animation.ValueAnimator) {
        // The cast assumes a float-valued animator; any other value type throws ClassCastException
        // on the first frame.
        val t = animator.animatedValue as Float
        clip.setProgress(t)
        fragment.dimScrim?.alpha = t
        // With no flying avatar, only the clip and the scrim animate.
        fly?.flyTo(rect, header, t)
        if (!headerHidden.element) {
            // Hide the header avatar while the flying one is in the air; retried on each
            // frame until the current segment view exists.
            fragment.currentSegmentView()?.let {
                it.setAvatarVisible(false)
                // Set only after a real hide, so a frame without a segment view leaves the flag
                // false.
                headerHidden.element = true
            }
        }
    }
}
