package org.elvefen.stories_v2

import androidx.fragment.app.Fragment

/** Yields the viewer [Fragment] as the ViewModel owner. */
private class FragmentProvider(private val fragment: Fragment) : kotlin.jvm.functions.Function0<Fragment> {
    /**
     * Always returns the same fragment, so its own store backs the ViewModel.
     */
    override fun invoke(): Fragment = fragment
}
