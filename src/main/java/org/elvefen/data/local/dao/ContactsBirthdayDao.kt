/*
 * Stores a per-day list of birthday contacts and reads back only the rows for the day the caller
 * passes that are not cancelled. A refresh deletes rows from every other day and inserts the new
 * list in one step, and cancelling sets isCancel so the row drops out of the default reads.
 */
package org.elvefen.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import org.elvefen.request.models.ContactsBirthdayResponse

@Dao
abstract class ContactsBirthdayDao {
    @Insert
    abstract suspend fun insertBirthdayContacts(contacts: List<ContactsBirthdayResponse>)

    @Query("SELECT * FROM contacts_birthday WHERE insertedTime = :currentDay AND isCancel = :isCancel")
    abstract suspend fun getAllBirthdayContacts(
        currentDay: String,
        isCancel: Boolean = false
    ): List<ContactsBirthdayResponse>

    @Query("SELECT * FROM contacts_birthday WHERE uuid = :uuid AND insertedTime = :currentDay AND isCancel = :isCancel")
    abstract suspend fun getBirthdayContactByUUID(
        uuid: String,
        currentDay: String,
        isCancel: Boolean = false
    ): ContactsBirthdayResponse?

    @Query("DELETE FROM contacts_birthday WHERE insertedTime != :currentDay")
    abstract suspend fun deleteAllExceptToday(currentDay: String)

    /**
     * Room runs the delete and the insert as one transaction, so if the insert throws, the deleted
     * rows come back. Rows already stored for currentDay survive the delete, and the new list is
     * added next to them.
     */
    @Transaction
    open suspend fun insertNewContactsAndDeleteOld(
        contacts: List<ContactsBirthdayResponse>,
        currentDay: String
    ) {
        deleteAllExceptToday(currentDay) // Delete all records except today's date
        insertBirthdayContacts(contacts) // Insert new data
    }

    /**
     * Matches the uuid on every stored day, not only the current one.
     */
    @Query("UPDATE contacts_birthday SET isCancel = :isCancel WHERE uuid = :uuid")
    abstract suspend fun cancelBirthdayByUUID(uuid: String, isCancel: Boolean = true)


    /**
     * Here uuid is a chat room id. The subquery finds that room only if its type is user or
     * business, then cancels the birthday rows of its other participants. If the id is unknown or
     * the room has another type, nothing is updated.
     */
    @Query(
        "UPDATE contacts_birthday " +
                "SET isCancel = :isCancel " +
                "WHERE uuid IN (" +
                "    SELECT dmChatRoomData.otherParticipantsUuid " +
                "    FROM dmChatRoomData " +
                "    WHERE dmChatRoomData.id = :uuid AND " +
                "    (dmChatRoomData.type = 'user' OR dmChatRoomData.type = 'business')" +
                ")"
    )
    abstract suspend fun cancelBirthdayChatByUUID(uuid: String, isCancel: Boolean = true)
}
