/*
 * Loads one page of contacts on the IO dispatcher, decodes the protobuf response and maps each
 * user to an audience person. Server errors are thrown as exceptions.
 */
package org.elvefen.data.repository

import clientapi.contacts.v1.ContactsListResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elvefen.data.audience.toAudiencePerson
import org.elvefen.domain.audience.model.AudiencePage
import org.elvefen.domain.repository.ContactRepository
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.toException

class ContactRepositoryImpl(private val api: SocialV2Api) : ContactRepository {

  override suspend fun getContacts(cursor: String?, limit: Int): AudiencePage = withContext(Dispatchers.IO) {
    val call = api.getContacts(cursor = cursor, limit = limit)
    val result = call.decodeProto { ContactsListResponse.ADAPTER.decode(it) }
    when (result) {
      is ClientApiResult.Success -> {
        val resp = result.data
        AudiencePage(
          users = resp.users.map { it.toAudiencePerson() },
          nextCursor = resp.cursor.ifEmpty { null }
        )
      }
      is ClientApiResult.Error -> throw result.toException()
    }
  }
}
