/*
 * Binds one contact row by showing its phone number formatted through regexpForPhone.
 */
package org.elvefen.profile.adapters

import org.elvefen.regexpForPhone
import androidx.recyclerview.widget.RecyclerView
import org.elvefen.request.models.Contacts
import org.thoughtcrime.securesms.databinding.LayoutProfileContactUsItemBinding

class ItemViewHolder (private val binding: LayoutProfileContactUsItemBinding): RecyclerView.ViewHolder(binding.root) {

    fun bind(contact: Contacts) {
        // A null phone becomes the text "null" before formatting.
        binding.phone.text = itemView.context.regexpForPhone(contact.phone.toString())
    }
}
