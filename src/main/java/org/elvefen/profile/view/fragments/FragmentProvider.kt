/*
 * Supplier that returns the same wrapped fragment on every call.
 */
package org.elvefen.profile.view.fragments

import androidx.fragment.app.Fragment

class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
