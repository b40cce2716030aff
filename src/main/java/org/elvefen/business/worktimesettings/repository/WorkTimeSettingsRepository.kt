/*
 * Wraps the remote API and the local database for work-time settings. The time zone list is cached
 * in a single database row stamped with an expiry in epoch seconds. Reads return that row while it
 * is valid; otherwise they fetch the list from the network and store it for one day. The update
 * calls go straight to the API. Every network call unwraps the ApiResult and rethrows its error,
 * so callers must handle exceptions.
 */
package org.elvefen.business.worktimesettings.repository

import org.elvefen.data.local.database.SocialDatabase
import org.elvefen.request.ApiResult
import org.elvefen.request.executeAndWrap
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.SuccessResponse
import org.elvefen.request.models.TimeZone
import org.elvefen.request.models.TimeZonesList
import org.elvefen.request.models.WeekDay

class WorkTimeSettingsRepository(
    private val api: SocialV2Api,
    private val socialDatabase: SocialDatabase
) {

    /**
     * Writes nothing when the list is null or expire is 0. Otherwise it stamps the expiry and the
     * fixed id 1 before inserting.
     */
    private fun saveTimeZoneListWithExpiredTime(item: TimeZonesList?, expire: Long) {
        if (item != null && expire != 0L) {
            item.apply {
                this.expire = expire
                this.id = 1L // one cached list: INSERT OR REPLACE overwrites the expired one
            }
            /** save zones list*/
            socialDatabase.workTimeSettingsDao().insertTimeZone(item)
        }
    }

    /**
     * Reads in this order: local row, then drop it if expired, then fetch. A row whose expire is
     * null skips the expiry check and is returned as it is.
     */
    fun getTimeZoneList(): TimeZonesList? {
        var timeZonesListResult: TimeZonesList?
        timeZonesListResult = getTimeZonesListFromLocal()

        /** check expire time that we saved in local database */
        if (timeZonesListResult?.expire != null) {
            val isExpired = isExpired(timeZonesListResult.expire!!.toLong())
            timeZonesListResult = if (isExpired) {
                null
            } else {
                timeZonesListResult
            }
        }

        /** return the cached list while it is still valid, otherwise fetch and cache it for one day */
        return timeZonesListResult ?: run {
            // A null network body returns null without touching the cache, while an API error
            // throws out of this method.
            val item = fetchTimeZones() ?: return null
            // Expiry is the current time in seconds plus 86400, which is one day. For example, a
            // current time of 1,000,000 gives 1,086,400.
            val expire = (System.currentTimeMillis() / 1000) + 86400
            saveTimeZoneListWithExpiredTime(item, expire)
            item
        }
    }

    private fun getTimeZonesListFromLocal(): TimeZonesList? {
        return socialDatabase.workTimeSettingsDao().getTimeZonesList()
    }

    /**
     * Uses strictly less than, so a list whose expire equals the current second still counts as
     * valid.
     */
    private fun isExpired(expire: Long): Boolean {
        /** check is expired timeZone*/
        return expire < (System.currentTimeMillis() / 1000)
    }

    private fun fetchTimeZones(): TimeZonesList? = when (val response = api.getTimeZones().executeAndWrap()) {
        is ApiResult.Error -> throw response.e
        is ApiResult.Success -> response.data
    }

    /**
     * The three update methods share one shape: send params, then return the body or throw the
     * wrapped error.
     */
    fun updateTimeZone(params: TimeZone?): SuccessResponse? {
        return when (val response = api.updateTimeZone(params).executeAndWrap()) {
            is ApiResult.Error -> throw response.e
            is ApiResult.Success -> response.data
        }
    }

    fun updateWorkTimeStatus(params: WeekDay?): SuccessResponse? {
        return when (val response = api.updateWorkTimeStatus(params).executeAndWrap()) {
            is ApiResult.Error -> throw response.e
            is ApiResult.Success -> response.data
        }
    }

    fun updateWorkTime(params: WeekDay?): SuccessResponse? {
        return when (val response = api.updateWorkTime(params).executeAndWrap()) {
            is ApiResult.Error -> throw response.e
            is ApiResult.Success -> response.data
        }
    }
}
