/*
 * Implements ActivitiesRepository on top of SocialV2Api using two result styles. Guest, create and
 * count calls run through executeAndWrap and ApiResult and return the body without mapping it.
 * Activity list and single-item calls decode a protobuf body with decodeProto and ClientApiResult,
 * then map the result to presentation models. Each method unwraps success or throws, so callers
 * handle exceptions rather than result types.
 */
package org.elvefen.guests.repository

import clientapi.activities.v1.GetActivityResponse
import clientapi.activities.v1.ListActivitiesResponse
import org.elvefen.data.mapper.toActivitiesPage
import org.elvefen.data.mapper.toPresentation
import org.elvefen.request.ApiResult
import org.elvefen.request.executeAndWrap
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.toException
import org.elvefen.request.models.ActivitiesCountResponse
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.ActivitiesPage
import org.elvefen.request.models.ActivityCreateRequest
import org.elvefen.request.models.GuestSingleResponse
import org.elvefen.request.models.GuestsResponse
import org.elvefen.request.models.SuccessResponse

/**
 * Repository for activities and guests backed by [SocialV2Api].
 * Guests (getGuests, getGuestsById) use [SocialV2Api.getGuests]/[SocialV2Api.getGuestById];
 * activities are returned as protobuf bodies and decoded with the generated adapters.
 */
class ActivitiesRepositoryImpl(
    private val socialV2Api: SocialV2Api
) : ActivitiesRepository {

    override suspend fun getGuests(cursor: String?): GuestsResponse {
        // The Error branch rethrows the wrapped exception unchanged; the Success branch returns
        // the API model with no conversion.
        return when (val result = socialV2Api.getGuests(cursor = cursor).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result.data
        }
    }

    override suspend fun getGuestsById(id: Int): GuestSingleResponse {
        return when (val result = socialV2Api.getGuestById(id).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result.data
        }
    }

    override suspend fun createActivity(request: ActivityCreateRequest): SuccessResponse {
        return when (val result = socialV2Api.createActivity(request).executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result.data
        }
    }

    /**
     * Passes a null type to the shared listing call; this is the only difference from
     * getActivitiesByType.
     */
    override suspend fun getAllActivities(limit: Int, cursor: String?): ActivitiesPage {
        return getActivities(type = null, limit = limit, cursor = cursor)
    }

    override suspend fun getActivitiesByType(type: String, limit: Int, cursor: String?): ActivitiesPage {
        return getActivities(type = type, limit = limit, cursor = cursor)
    }

    override suspend fun getActivitiesCount(): ActivitiesCountResponse {
        return when (val result = socialV2Api.getActivitiesCount().executeAndWrap()) {
            is ApiResult.Error -> throw result.e
            is ApiResult.Success -> result.data
        }
    }

    override suspend fun getActivityById(id: String): ActivitiesModel? {
        // The lambda gives the response body to the generated GetActivityResponse adapter. An
        // error result becomes an exception through toException instead of a null return.
        return when (val result = socialV2Api.getActivity(id).decodeProto { GetActivityResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> result.data.toPresentation()
            is ClientApiResult.Error -> throw result.toException()
        }
    }

    /**
     * Shared by both listing methods. The type, limit and cursor go to the API unchanged, and the
     * decoded ListActivitiesResponse is mapped to an ActivitiesPage.
     */
    private suspend fun getActivities(
        type: String?,
        limit: Int,
        cursor: String?
    ): ActivitiesPage {
        return when (val result = socialV2Api.getActivities(
            type = type, limit = limit, cursor = cursor
        ).decodeProto { ListActivitiesResponse.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> result.data.toActivitiesPage()
            is ClientApiResult.Error -> throw result.toException()
        }
    }
}
