/*
 * Wraps a Fragment as a function that returns that same instance on every call.
 */
package org.elvefen.posts_v2

import androidx.fragment.app.Fragment

internal class PostFragmentFragmentSupplier(
  private val fragment: Fragment
) : () -> Fragment {
  override fun invoke(): Fragment = fragment
}
