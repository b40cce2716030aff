/*
 * Shows the loading indicator while loading is true and dismisses it otherwise.
 */
package org.elvefen.reels

@Suppress("FunctionNaming", "FunctionName")
internal fun ReelsFragment.applyShareLoading(loading: Boolean) {
  if (loading) {
    showLoading()
  } else {
    dismissLoading()
  }
}
