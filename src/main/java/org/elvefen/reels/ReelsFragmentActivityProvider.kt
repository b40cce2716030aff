/*
 * Exposes the fragment's host activity, and reading it throws when the fragment is detached.
 */
package org.elvefen.reels

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

@Suppress("FunctionNaming", "FunctionName")
internal val Fragment.requireActivityFor: FragmentActivity
  get() = requireActivity()
