package org.thoughtcrime.securesms.contacts.paged

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.thoughtcrime.securesms.recipients.RecipientId

/** Identifies a row picked in a contact search. */
sealed class ContactSearchKey {

  /** A picked recipient, in a form that travels in a Bundle (fragment results). */
  @Parcelize
  data class ParcelableRecipientSearchKey(val recipientId: RecipientId) : Parcelable
}
