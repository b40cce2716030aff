package org.thoughtcrime.securesms.conversation.mutiselect.forward

/** The forward sheet's events for the screen that opened it (stands in for the missing host class). */
object MultiselectForwardBottomSheet {

  /** Implemented by the parent fragment or the activity of a [MultiselectForwardFragment]. */
  interface Callback {
    /** The picked chats were sent to. */
    fun onFinishForwardAction()

    /** The sheet was closed, sent or not. */
    fun onDismissForwardSheet()
  }
}
