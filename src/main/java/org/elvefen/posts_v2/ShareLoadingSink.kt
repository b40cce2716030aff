/*
 * Shows the loading indicator while loading is true, otherwise dismisses it.
 */
package org.elvefen.posts_v2

internal fun PostFragment.applyShareLoading(loading: Boolean) {
    if (loading) showLoading() else dismissLoading()
}
