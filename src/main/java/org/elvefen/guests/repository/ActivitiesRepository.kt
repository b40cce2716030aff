/*
 * Declares the suspend calls for guests and activities; both activity listings page with an
 * optional cursor and a limit that defaults to 20.
 */
package org.elvefen.guests.repository

import org.elvefen.request.models.ActivitiesCountResponse
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.ActivitiesPage
import org.elvefen.request.models.ActivityCreateRequest
import org.elvefen.request.models.GuestSingleResponse
import org.elvefen.request.models.GuestsResponse
import org.elvefen.request.models.SuccessResponse

interface ActivitiesRepository{

    suspend fun getGuests(cursor: String?) : GuestsResponse

    suspend fun getGuestsById(id: Int) : GuestSingleResponse

    suspend fun createActivity(request: ActivityCreateRequest) : SuccessResponse

    /**
     * Defaults declared here also apply to implementing classes, because Kotlin overrides cannot
     * declare their own defaults.
     */
    suspend fun getAllActivities(limit: Int = 20, cursor: String? = null): ActivitiesPage

    suspend fun getActivitiesByType(
        type: String,
        limit: Int = 20,
        cursor: String? = null
    ): ActivitiesPage

    suspend fun getActivitiesCount() : ActivitiesCountResponse

    suspend fun getActivityById(id: String) : ActivitiesModel?

}
