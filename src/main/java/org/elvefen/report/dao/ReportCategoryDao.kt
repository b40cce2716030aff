/*
 * Room access for cached complaint categories, keyed by id plus type, and for user report
 * categories. Callers read and clear categories per type. The functions are blocking, so by Room's
 * default check they must run off the main thread.
 */
package org.elvefen.report.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import org.elvefen.report.models.ComplaintCategory
import org.elvefen.request.models.UserReportCategory

@Dao
interface ReportCategoryDao {
    /**
     * Room's default conflict strategy is ABORT, so inserting an existing id and type throws.
     */
    @Insert
    fun insert(complaintCategory: ComplaintCategory)

    /**
     * Also uses the ABORT default, so a single duplicate id and type pair makes the whole list
     * insert fail.
     */
    @Insert
    fun insertList(reportCategories: List<ComplaintCategory>)

    /** A category already stored (an expired copy) is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUserReportCategories(userReportCategories: List<UserReportCategory>)

    @Query("SELECT * FROM userReportCategory")
    fun getUserReportCategories(): List<UserReportCategory>

    /**
     * Returns null when no row has that type; with no ORDER BY, which matching row comes back is
     * not defined.
     */
    @Query("SELECT * FROM complaintCategories WHERE type = :type LIMIT 1")
    fun getFirstByType(type: Int): ComplaintCategory?

    @Query("DELETE FROM complaintCategories WHERE type = :type")
    fun deleteAllByType(type: Int)

    @Query("SELECT * FROM complaintCategories WHERE type = :type")
    fun getByTypeList(type: Int): List<ComplaintCategory>

    @Query("SELECT * FROM complaintCategories")
    fun getList(): List<ComplaintCategory>

    @Update
    fun update(complaintCategory: ComplaintCategory)

    @Delete
    fun delete(complaintCategory: ComplaintCategory)

    /**
     * Removes the rows with this id under every type, because the key is id plus type.
     */
    @Query("DELETE FROM complaintCategories WHERE id = :id")
    fun deleteById(id: Int)

}
