package org.elvefen.domain.usecase

import org.elvefen.guests.repository.ActivitiesRepository
import org.elvefen.request.models.ActivityCreateRequest

/**
 * UseCase for tracking user activities.
 */
class TrackActivityUseCase(
    private val repository: ActivitiesRepository
) {
    /**
     * Record an activity.
     * 
     * @param type Activity type
     * @param targetType Target type
     * @param targetId Target ID
     */
    suspend operator fun invoke(
        type: String,
        targetType: String,
        targetId: Long
    ) {
        // Identifies the target by its numeric id only. No targetUuid is set here.
        repository.createActivity(
            ActivityCreateRequest(
                type = type,
                targetType = targetType,
                targetId = targetId
            )
        )
    }

    /**
     * Record an activity by UUID.
     */
    suspend fun byUuid(
        type: String,
        targetType: String,
        targetUuid: String
    ) {
        // targetId is explicitly null, so the request names its target only through targetUuid.
        repository.createActivity(
            ActivityCreateRequest(
                type = type,
                targetType = targetType,
                targetId = null,
                targetUuid = targetUuid
            )
        )
    }
}
