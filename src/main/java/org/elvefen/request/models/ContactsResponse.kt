/*
 * Wraps the list of Contacts read from the JSON key contacts.
 */
package org.elvefen.request.models

import com.google.gson.annotations.SerializedName

data class ContactsResponse(

    @SerializedName("contacts")
    val contacts: List<Contacts>

)
