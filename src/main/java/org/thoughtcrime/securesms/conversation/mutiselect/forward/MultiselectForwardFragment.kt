package org.thoughtcrime.securesms.conversation.mutiselect.forward

import androidx.fragment.app.FragmentManager

/** Entry point of the forward sheet. */
object MultiselectForwardFragment {

  const val RESULT_KEY = "result_key"
  const val RESULT_SELECTION = "result_selection_recipients"

  /** Shows the forward sheet over [fragmentManager]'s host; its result comes back on that manager. */
  @JvmStatic
  fun showBottomSheet(fragmentManager: FragmentManager, args: MultiselectForwardFragmentArgs) {
    MultiselectForwardBottomSheet.create(args).show(fragmentManager, MultiselectForwardBottomSheet.TAG)
  }
}
