package org.elvefen.domain.repository

import org.elvefen.domain.model.OtherUserLevel
import org.elvefen.domain.model.UserLevel

/** The user's own level and another user's level. */
interface UserLevelRepository {
    suspend fun getUserLevel(): UserLevel

    suspend fun getOtherUserLevel(userId: String): OtherUserLevel
}
