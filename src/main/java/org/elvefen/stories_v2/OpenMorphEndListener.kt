package org.elvefen.stories_v2

import android.view.View
import org.elvefen.stories_v2.transition.FlyingAvatarView
import org.elvefen.stories_v2.transition.StoryHeroClip

/**
 * Finishes the open morph: pins the clip/scrim/real avatar to the full state,
 * retires the flying avatar and re-enables the pager unless the viewer is closing.
 */
private class OpenMorphEndListener(
    private val clip: StoryHeroClip,
    private val fragment: StoriesViewerFragment,
    private val fly: FlyingAvatarView?,
    private val pager: androidx.viewpager2.widget.ViewPager2,
) : android.animation.Animator.AnimatorListener {
    /**
     * Android calls onAnimationEnd after a cancel as well, so a cancelled morph is still pinned to
     * the full state here.
     */
    override fun onAnimationEnd(animation: android.animation.Animator) {
        clip.setProgress(1f)
        fragment.dimScrim?.alpha = 1f
        fly?.visibility = View.GONE
        fragment.currentSegmentView()?.setAvatarVisible(true)
        fragment.viewerViewModel.onOpening(false)
        // Clears the fragment's handle so it no longer refers to a finished animator.
        fragment.morphAnimator = null
        fragment.openSettled = true
        // Pager input stays disabled while the viewer is closing.
        if (!fragment.isClosing()) pager.isUserInputEnabled = true
    }
    override fun onAnimationStart(animation: android.animation.Animator) = Unit
    override fun onAnimationCancel(animation: android.animation.Animator) = Unit
    override fun onAnimationRepeat(animation: android.animation.Animator) = Unit
}
