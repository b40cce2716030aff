/*
 * Stand-in backend (see BackendStub): each user's contacts, the accounts whose numbers are in their address book
 * (the server learns them from the address book, which nothing in the app uploads here: a test adds them).
 */
package backend.stub

import clientapi.contacts.v1.ContactsListResponse
import java.util.concurrent.ConcurrentHashMap

class AddressBooks {
  val byUser = ConcurrentHashMap<Int, MutableSet<Int>>()
  fun of(user: BackendStub.User): MutableSet<Int> = byUser.getOrPut(user.id) { ConcurrentHashMap.newKeySet() }
}

val BackendStub.addressBooks: AddressBooks get() = state(AddressBooks::class.java) { AddressBooks() }

internal fun BackendStub.contactsRoutes() {
  // My contacts with an account, paged by user id.
  route("GET", "/api/v2/contacts") { call ->
    val me = call.me()
    val all = addressBooks.of(me).mapNotNull { users[it] }.sortedBy { it.id }
    val (items, next) = page(all, call.query["cursor"], call.query["limit"]?.toIntOrNull() ?: 20) { it.id.toString() }
    proto(ContactsListResponse(items.map { userProto(it, me) }, next, okio.ByteString.EMPTY))
  }
}
