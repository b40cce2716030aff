/*
 * Binds one contacts-list row, setting its title to the contact's phone as a string, passed
 * through regexpForPhone with the row's context.
 */
package org.elvefen.business.contacts.adapter

import androidx.recyclerview.widget.RecyclerView
import org.elvefen.regexpForPhone
import org.elvefen.request.models.Contacts
import org.thoughtcrime.securesms.databinding.LayoutAddContactsBinding

class OfferViewHolder(private val binding: LayoutAddContactsBinding) :
    RecyclerView.ViewHolder(binding.root) {

    fun bind(contact: Contacts) {
        binding.title.text = itemView.context.regexpForPhone(contact.phone.toString())
    }

}
