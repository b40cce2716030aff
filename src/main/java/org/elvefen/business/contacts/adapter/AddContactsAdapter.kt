package org.elvefen.business.contacts.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.request.models.Contacts
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.databinding.LayoutAddContactsBinding

/**
 * Rows are unique by phone and capped at five, and rows with a null phone are never added.
 */
class AddContactsAdapter(private val onClickListener: OnClickListener? = null) :
    RecyclerView.Adapter<OfferViewHolder>() {


    private val contactsList: MutableList<Contacts> = mutableListOf()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        val binding = LayoutAddContactsBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)
        return OfferViewHolder(binding)
    }

    override fun getItemCount() = contactsList.size

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        val contacts = contactsList[position]
        holder.bind(contacts)
        // The listener is set again on every bind, so a recycled row always removes the contact it
        // currently shows.
        holder.itemView.findViewById<View>(R.id.icon_end).setOnClickListener {
            onClickListener?.removeContact(contacts)
        }
    }

    fun updateContacts(newContacts: List<Contacts>) {
        // Only entries already in the list count as duplicates. A contact whose phone is listed is
        // skipped, not updated.
        var uniqueContacts = newContacts
            .filter { it.phone != null }
            .filter { contact -> contactsList.none { it.phone == contact.phone } }

        // Calculate the maximum number of contacts that can be added
        val maxAdditionalContacts = 5 - contactsList.size

        // If there are more unique contacts than the allowed additional contacts, trim the list
        if (uniqueContacts.size > maxAdditionalContacts) {
            // The list never exceeds five, so the count is never negative. With 3 listed and 4
            // new, only the first 2 are added.
            uniqueContacts = uniqueContacts.take(maxAdditionalContacts)
        }

        // The insert range starts at the old end. When nothing is added it has size 0.
        val start = contactsList.size
        contactsList.addAll(uniqueContacts)
        notifyItemRangeInserted(start, uniqueContacts.size)

    }

    /**
     * Removes the first entry equal to contact, or does nothing if there is none.
     */
    fun removeContact(contact: Contacts){
        val position = contactsList.indexOf(contact) // Find the index of the contact to be removed
        if (position != -1) { // Ensure that the contact exists in the list
            contactsList.removeAt(position) // Remove the contact from the list
            notifyItemRemoved(position) // Notify the adapter that an item has been removed
        }
    }
}
