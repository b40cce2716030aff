package org.elvefen.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import org.elvefen.request.models.MyProfileData

@Dao
interface SocialDao {
    /**
     * With several rows, LIMIT 1 returns whichever one SQLite yields first. Clearing with
     * deleteSelfProfiles before inserting keeps a single row. Null while no row is stored.
     */
    @Query("SELECT * FROM my_profile LIMIT 1")
    suspend fun getSelfProfile(): MyProfileData?

    @Insert
    suspend fun insertSelfProfile(myProfileData: MyProfileData)

    @Update
    suspend fun updateSelfProfile(myProfileData: MyProfileData)

    @Query("DELETE FROM my_profile")
    suspend fun deleteSelfProfiles()
}
