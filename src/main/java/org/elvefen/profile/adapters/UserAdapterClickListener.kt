package org.elvefen.profile.adapters

/** The message-request actions of a request row; id is the request's id. */
interface UserAdapterClickListener {
    fun onAccept(id: Int)
    fun onDeny(id: Int)

    /** userId is set for a sent request and null for a received one. */
    fun onDelete(id: Int, userId: Int?)
}
