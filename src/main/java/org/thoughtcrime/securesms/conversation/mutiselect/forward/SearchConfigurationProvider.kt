package org.thoughtcrime.securesms.conversation.mutiselect.forward

import androidx.fragment.app.FragmentManager
import org.thoughtcrime.securesms.contacts.paged.ContactSearchConfiguration
import org.thoughtcrime.securesms.contacts.paged.ContactSearchState

/**
 * Lets the host of a forward sheet choose what the sheet lists for the current search. A null
 * configuration keeps the sheet's own (recent chats, then people).
 */
interface SearchConfigurationProvider {
  fun getSearchConfiguration(
    fragmentManager: FragmentManager,
    contactSearchState: ContactSearchState
  ): ContactSearchConfiguration?
}
