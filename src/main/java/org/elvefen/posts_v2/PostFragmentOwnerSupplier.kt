/*
 * Wraps a Fragment as a function that hands back the same instance on each call.
 */
package org.elvefen.posts_v2

import androidx.fragment.app.Fragment

internal class PostFragmentOwnerSupplier(
    private val fragment: Fragment
) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
