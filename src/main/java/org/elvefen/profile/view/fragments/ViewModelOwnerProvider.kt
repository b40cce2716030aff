/*
 * Producer that always returns the same fragment, for use as a ViewModel store owner.
 */
package org.elvefen.profile.view.fragments

import androidx.fragment.app.Fragment

private class ViewModelOwnerProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
