/*
 * Lets a profile screen be asked to reload its data.
 */
package org.elvefen.profile.view.fragments

interface RefreshableProfile {
    fun refreshData()
}
