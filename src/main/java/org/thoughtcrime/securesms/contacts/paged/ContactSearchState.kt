package org.thoughtcrime.securesms.contacts.paged

/** What the user typed into a contact search; null or empty when nothing. */
data class ContactSearchState(
  val query: String? = null
)
