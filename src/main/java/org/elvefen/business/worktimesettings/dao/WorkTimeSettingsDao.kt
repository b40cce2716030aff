/*
 * Room access to the timeZone table, used as a one-row cache. The query returns the first row or
 * null, and the insert adds a row.
 */
package org.elvefen.business.worktimesettings.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import org.elvefen.request.models.TimeZonesList

@Dao
interface WorkTimeSettingsDao {

    @Query("SELECT * FROM timeZone LIMIT 1")
    fun getTimeZonesList() : TimeZonesList?

    @Insert
    fun insertTimeZone(timezone: TimeZonesList?)
}
