/*
 * Fetches a user's UUID and the report categories from the social API, and caches the categories
 * in the local database with an expiry time. Both remote calls go through executeAndWrap and
 * rethrow the wrapped error on failure, so callers must catch exceptions. getReportCategories
 * reads the cache first and goes to the network only when the cache is empty or expired. It stores
 * fresh results with a new expiry before returning them.
 */
package org.elvefen.block.repository

import org.elvefen.data.local.database.SocialDatabase
import org.elvefen.request.ApiResult
import org.elvefen.request.executeAndWrap
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.UserReportCategoriesResponse
import org.elvefen.request.models.UserReportCategory
import org.elvefen.request.models.UuidResponse

class UserBlockRepository(
    private val api: SocialV2Api,
    private val socialDatabase: SocialDatabase
) {
    fun getUuidByUserId(userId: Int): UuidResponse? {
        return when (val apiResult = executeAndWrap(api.getUuidByUserId(userId))) {
            is ApiResult.Error -> {
                throw apiResult.e
            }

            is ApiResult.Success -> {
                apiResult.data
            }
        }
    }

    fun getReportCategoriesRemote(): UserReportCategoriesResponse? {
        return when (val apiResult = executeAndWrap(api.getReportCategories())) {
            is ApiResult.Error -> {
                throw apiResult.e
            }

            is ApiResult.Success -> {
                apiResult.data
            }
        }
    }

    fun getReportCategories(): List<UserReportCategory> {
        val local =  getUserReportCategoriesLocally()
        // The first cached row's expiry stands for the whole list, since each save stamps every
        // item with one value.
        if (local.isNotEmpty() && !isExpired(local.first().expire)) return local
        val newItems =  getReportCategoriesRemote()?.categories?: listOf()
        // An empty remote result keeps the stale or empty cache rather than replacing it with
        // nothing.
        if (newItems.isEmpty()) return local
        // cached categories stay valid for six hours
        saveUserReportCategoriesWith(newItems, expire = ((System.currentTimeMillis()/1000L) + (6 * 60 * 60)))
        return newItems
    }

    private fun saveUserReportCategoriesWith(items: List<UserReportCategory>, expire: Long) {
        if (items.isEmpty()) {
            return
        }

        val dbItems = items.map {
            // apply changes the incoming items in place, so the saved list holds the same objects
            // the caller returns.
            it.apply {
                this.expire = expire
            }
        }

        socialDatabase.reportCategoryDao().insertUserReportCategories(dbItems)
    }

    private fun getUserReportCategoriesLocally() : List<UserReportCategory> {
        return socialDatabase.reportCategoryDao().getUserReportCategories()
    }

    private fun isExpired(expire: Long): Boolean {
        // Compares in seconds to match the expiry written at save time; a row is still valid at
        // exactly its expiry second.
        return (expire < (System.currentTimeMillis()/1000))
    }


}
