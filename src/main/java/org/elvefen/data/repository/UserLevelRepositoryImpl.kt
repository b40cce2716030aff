/*
 * Loads the signed-in user's level or another user's level from the social API, decodes each
 * protobuf response and maps it to a domain model. Both paths refresh the shared LevelTierColors
 * from the returned catalog, and an Error result is thrown as an exception.
 */
package org.elvefen.data.repository

import clientapi.levels.v1.GetMyLevel
import clientapi.levels.v1.GetUserLevel
import org.elvefen.data.mapper.toOtherUserLevel
import org.elvefen.data.mapper.toUserLevel
import org.elvefen.domain.model.OtherUserLevel
import org.elvefen.domain.model.UserLevel
import org.elvefen.domain.repository.UserLevelRepository
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.toException
import org.elvefen.utils.LevelTierColors

class UserLevelRepositoryImpl(private val api: SocialV2Api) : UserLevelRepository {

    override suspend fun getUserLevel(): UserLevel {
        // Tier colors are updated inside also, before the level is returned, so callers see colors
        // from the newest catalog.
        return when (val result = decodeProto(api.getMyLevel()) { GetMyLevel.Response.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> result.data.toUserLevel(false).also { LevelTierColors.update(it.catalog) }
            is ClientApiResult.Error -> throw result.toException()
        }
    }

    override suspend fun getOtherUserLevel(userId: String): OtherUserLevel {
        // Same decode, map and color-update path, using the GetUserLevel adapter for the given
        // userId.
        return when (val result = decodeProto(api.getUserLevel(userId)) { GetUserLevel.Response.ADAPTER.decode(it) }) {
            is ClientApiResult.Success -> result.data.toOtherUserLevel(false).also { LevelTierColors.update(it.catalog) }
            is ClientApiResult.Error -> throw result.toException()
        }
    }
}
