package org.elvefen.reels

import androidx.fragment.app.Fragment

/**
 * Supplies the fragment itself, used as the owner of the view model store.
 */
internal class ReelsFragmentFragmentProvider(
    private val fragment: Fragment
) : Function0<Fragment> {

    /**
     * Returns the target [Fragment].
     */
    override fun invoke(): Fragment = fragment
}
