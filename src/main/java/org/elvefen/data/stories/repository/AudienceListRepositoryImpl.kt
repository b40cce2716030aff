/*
 * Wraps the social API's audience-list endpoints as a domain repository, running every call on
 * Dispatchers.IO. Requests are built as protobuf messages and encoded before sending, and
 * responses are decoded back from protobuf into AudienceListView and mapped to AudienceList. Calls
 * that return one list share decodeList, which throws on an API error or when the response carries
 * no list. Deleting reports its outcome as a Boolean instead of throwing.
 */
package org.elvefen.data.stories.repository

import clientapi.stories.v1.AudienceListResponse
import clientapi.stories.v1.AudienceListView
import clientapi.stories.v1.AudienceListsResponse
import clientapi.stories.v1.CreateAudienceListRequest
import clientapi.stories.v1.RenameAudienceListRequest
import clientapi.stories.v1.SetAudienceListMembersRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elvefen.data.audience.toAudiencePerson
import org.elvefen.domain.stories.model.AudienceList
import org.elvefen.domain.stories.model.AudienceListKind
import org.elvefen.domain.stories.repository.AudienceListRepository
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.encodeProto
import org.elvefen.request.clientapi.toException
import okhttp3.ResponseBody
import retrofit2.Response

class AudienceListRepositoryImpl(
    private val api: SocialV2Api,
) : AudienceListRepository {

    override suspend fun getLists(): List<AudienceList> = withContext(Dispatchers.IO) {
        // An error result is rethrown as an exception; a successful response with no lists yields
        // an empty list, not a failure.
        when (val r = api.getAudienceLists().decodeProto { AudienceListsResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> r.data.lists.map { it.toDomain() }
            is ClientApiResult.Error -> throw r.toException()
        }
    }

    override suspend fun getList(id: String): AudienceList = withContext(Dispatchers.IO) {
        api.getAudienceList(id).decodeList()
    }

    override suspend fun createList(
        kind: AudienceListKind,
        name: String,
        memberIds: List<String>,
    ): AudienceList = withContext(Dispatchers.IO) {
        // The domain kind is converted to its server value, and member ids are sent in the order
        // given.
        val body = CreateAudienceListRequest(
            kind = kind.toServer(),
            name = name,
            member_ids = memberIds,
        ).encodeProto()
        api.createAudienceList(body).decodeList()
    }

    override suspend fun renameList(id: String, name: String): AudienceList = withContext(Dispatchers.IO) {
        val body = RenameAudienceListRequest(name = name).encodeProto()
        api.renameAudienceList(id, body).decodeList()
    }

    override suspend fun setMembers(id: String, memberIds: List<String>): AudienceList =
        withContext(Dispatchers.IO) {
            val body = SetAudienceListMembersRequest(member_ids = memberIds).encodeProto()
            api.setAudienceListMembers(id, body).decodeList()
        }

    // Any failure other than cancellation is reported as an unsuccessful delete.
    override suspend fun deleteList(id: String): Boolean = withContext(Dispatchers.IO) {
        try {
            api.deleteAudienceList(id).isSuccessful
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A successful response whose list field is null fails with IllegalStateException from
     * error().
     */
    private fun Response<ResponseBody>.decodeList(): AudienceList =
        when (val r = decodeProto { AudienceListResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> r.data.list?.toDomain()
                ?: error("audience-list: empty list in response")
            is ClientApiResult.Error -> throw r.toException()
        }
}

/**
 * The arguments are positional, so their order must match the AudienceList constructor.
 */
private fun AudienceListView.toDomain(): AudienceList = AudienceList(
    id,
    AudienceListKind.fromServer(kind),
    name,
    member_count,
    members.map { it.toAudiencePerson() },
)
