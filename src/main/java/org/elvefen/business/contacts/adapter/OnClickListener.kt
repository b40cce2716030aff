/*
 * Callback the adapter calls when a row's remove icon is tapped.
 */
package org.elvefen.business.contacts.adapter

import org.elvefen.request.models.Contacts

interface OnClickListener {
    fun removeContact(contact: Contacts)
}
