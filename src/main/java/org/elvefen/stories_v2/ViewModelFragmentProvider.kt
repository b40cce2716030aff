package org.elvefen.stories_v2

import androidx.fragment.app.Fragment

/** Yields the fragment used as the ViewModel owner. */
private class ViewModelFragmentProvider(private val fragment: Fragment) :
    kotlin.jvm.functions.Function0<Fragment> {
    /**
     * Always returns the same fragment, so its own store backs the ViewModel.
     */
    override fun invoke(): Fragment = fragment
}
