package org.elvefen.posts_v2

import androidx.fragment.app.Fragment

/**
 * Owner producer that returns the fragment's activity, used to scope
 * view models to the activity.
 */
class RequireActivity(
    private val fragment: Fragment,
) : () -> androidx.fragment.app.FragmentActivity {
    /**
     * requireActivity throws if the fragment is not attached to an activity when this is invoked.
     */
    override fun invoke(): androidx.fragment.app.FragmentActivity = fragment.requireActivity()
}
