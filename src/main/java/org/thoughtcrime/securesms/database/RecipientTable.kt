/*
 * Keeps one row per known recipient, reachable by service id, phone number or group id. Lookups go
 * through getByColumn, and get-or-insert tolerates a row that another caller inserts for the same
 * key. Every single-row write goes through update, which also has LiveRecipientCache refresh a
 * followed recipient. getAndPossiblyMerge reconciles a service id and a phone number inside one
 * transaction; when they sit on two rows, merge folds the phone number's row, its thread and its
 * messages into the service id's row.
 */
package org.thoughtcrime.securesms.database

import android.content.ContentValues
import android.database.Cursor
import org.thoughtcrime.securesms.database.model.RecipientRecord
import org.thoughtcrime.securesms.profiles.ProfileName
import org.thoughtcrime.securesms.recipients.LiveRecipientCache
import org.thoughtcrime.securesms.recipients.RecipientId
import org.whispersystems.signalservice.api.push.ServiceId
import java.util.Optional

/** The people the app knows: their ids, phone numbers, names and profile state (part of [SignalDatabase]). */
class RecipientTable internal constructor(private val databaseHelper: SignalDatabase) {

  /**
   * Column names, shared with the ThreadTable join, merge and readRecord; CREATE_TABLE builds the
   * table from them.
   */
  companion object {
    const val TABLE_NAME = "recipient"
    const val ID = "_id"
    const val SERVICE_ID = "service_id"
    const val E164 = "e164"
    const val GROUP_ID = "group_id"
    const val REGISTERED = "registered"
    const val SYSTEM_GIVEN_NAME = "system_given_name"
    const val SYSTEM_FAMILY_NAME = "system_family_name"
    const val PROFILE_GIVEN_NAME = "profile_given_name"
    const val PROFILE_FAMILY_NAME = "profile_family_name"
    const val USERNAME = "username"
    const val PROFILE_AVATAR = "profile_avatar"
    const val PROFILE_KEY = "profile_key"
    const val PROFILE_SHARING = "profile_sharing"
    const val LAST_PROFILE_FETCH = "last_profile_fetch"
    const val BLOCKED = "blocked"
    const val MEMBERSHIP_TYPES = "membership_types"
    const val ACCOUNT_TYPE = "account_type"
    const val VIRTUAL_CATEGORY = "virtual_category"
    const val ACCEPTS_USER_MESSAGES = "accepts_user_messages"
    const val STATUS_LABEL = "status_label"

    /**
     * SERVICE_ID, E164 and GROUP_ID are UNIQUE but nullable, so many rows may lack any of them
     * while no two rows share one; merge has to clear a phone number on one row before it can set
     * it on another.
     */
    const val CREATE_TABLE = """
      CREATE TABLE $TABLE_NAME (
        $ID INTEGER PRIMARY KEY AUTOINCREMENT,
        $SERVICE_ID TEXT UNIQUE DEFAULT NULL,
        $E164 TEXT UNIQUE DEFAULT NULL,
        $GROUP_ID TEXT UNIQUE DEFAULT NULL,
        $REGISTERED INTEGER DEFAULT ${RegisteredState.UNKNOWN_ID},
        $SYSTEM_GIVEN_NAME TEXT DEFAULT NULL,
        $SYSTEM_FAMILY_NAME TEXT DEFAULT NULL,
        $PROFILE_GIVEN_NAME TEXT DEFAULT NULL,
        $PROFILE_FAMILY_NAME TEXT DEFAULT NULL,
        $USERNAME TEXT DEFAULT NULL,
        $PROFILE_AVATAR TEXT DEFAULT NULL,
        $PROFILE_KEY TEXT DEFAULT NULL,
        $PROFILE_SHARING INTEGER DEFAULT 0,
        $LAST_PROFILE_FETCH INTEGER DEFAULT 0,
        $BLOCKED INTEGER DEFAULT 0,
        $MEMBERSHIP_TYPES TEXT DEFAULT NULL,
        $ACCOUNT_TYPE TEXT DEFAULT NULL,
        $VIRTUAL_CATEGORY TEXT DEFAULT NULL,
        $ACCEPTS_USER_MESSAGES INTEGER DEFAULT 0,
        $STATUS_LABEL TEXT DEFAULT NULL
      )
    """
  }

  /** Whether the recipient has an account on the chat server. */
  object RegisteredState {
    /**
     * Stored as integers in REGISTERED; new rows start at UNKNOWN_ID through the column default.
     */
    const val UNKNOWN_ID = 0
    const val REGISTERED_ID = 1
    const val NOT_REGISTERED_ID = 2
  }

  /**
   * Re-read from the helper on every access rather than kept in a field.
   */
  private val readable get() = databaseHelper.readableDatabase
  private val writable get() = databaseHelper.writableDatabase

  /**
   * Empty when no row carries this service id; the id is matched by its string form.
   */
  fun getByServiceId(serviceId: ServiceId): Optional<RecipientId> = getByColumn(SERVICE_ID, serviceId.toString())

  fun getByE164(e164: String): Optional<RecipientId> = getByColumn(E164, e164)

  /**
   * Reads only the first matching row; the UNIQUE constraints on these columns allow at most one.
   */
  private fun getByColumn(column: String, value: String): Optional<RecipientId> =
    readable.query(TABLE_NAME, arrayOf(ID), "$column = ?", arrayOf(value), null, null, null).use { cursor ->
      if (cursor.moveToFirst()) Optional.of(RecipientId.from(cursor.getLong(0))) else Optional.empty()
    }

  fun getOrInsertFromServiceId(serviceId: ServiceId): RecipientId =
    getOrInsert(SERVICE_ID, serviceId.toString())

  fun getOrInsertFromE164(e164: String): RecipientId = getOrInsert(E164, e164)

  /**
   * Looks first and inserts a row holding only this key when none is found.
   */
  private fun getOrInsert(column: String, value: String): RecipientId {
    getByColumn(column, value).orElse(null)?.let { return it }
    val values = ContentValues().apply { put(column, value) }
    // With CONFLICT_IGNORE, an insert that collides with a row written since the lookup returns -1
    // instead of throwing.
    val id = writable.insertWithOnConflict(TABLE_NAME, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE)
    // On -1 the row must already exist, so the second lookup finds it; get() throws if it still
    // does not.
    return if (id > 0) RecipientId.from(id) else getByColumn(column, value).get()
  }

  /** The recipient's row; throws when there is none. */
  fun getRecord(id: RecipientId): RecipientRecord =
    readable.query(TABLE_NAME, null, "$ID = ?", arrayOf(id.serialize()), null, null, null).use { cursor ->
      if (cursor.moveToFirst()) readRecord(cursor) else throw IllegalStateException("No recipient with id $id")
    }

  /** The recipients that have a name from the device's contacts. */
  fun getSystemContacts(): List<RecipientId> =
    readable.query(
      TABLE_NAME, arrayOf(ID),
      "$SYSTEM_GIVEN_NAME IS NOT NULL AND $SYSTEM_GIVEN_NAME != '' OR $SYSTEM_FAMILY_NAME IS NOT NULL AND $SYSTEM_FAMILY_NAME != ''",
      null, null, null, null
    ).use { cursor ->
      buildList { while (cursor.moveToNext()) add(RecipientId.from(cursor.getLong(0))) }
    }

  /** The recipients that are group chats. */
  fun getGroups(): List<RecipientId> =
    readable.query(TABLE_NAME, arrayOf(ID), "$GROUP_ID IS NOT NULL", null, null, null, null).use { cursor ->
      buildList { while (cursor.moveToNext()) add(RecipientId.from(cursor.getLong(0))) }
    }

  /** Stores the name the device's contacts give the recipient. */
  fun setSystemContactName(id: RecipientId, name: String?) {
    // The whole contact name goes into the given-name column and the family name is cleared, so
    // "Ann Lee" is stored as given "Ann Lee" with a null family name; a null name clears both.
    val values = ContentValues().apply {
      put(SYSTEM_GIVEN_NAME, name)
      putNull(SYSTEM_FAMILY_NAME)
    }
    update(id, values)
  }

  /**
   * Marks the recipient registered on the chat server, under this service id (kept by the row that
   * already has it, if another one does).
   */
  fun markRegistered(id: RecipientId, serviceId: ServiceId) {
    // Another row may already own this service id.
    val holder = getByServiceId(serviceId).orElse(null)
    val values = ContentValues().apply {
      put(REGISTERED, RegisteredState.REGISTERED_ID)
      // The UNIQUE service id column would reject a second holder, so the id is written only when
      // no row has it or this row already does; otherwise only REGISTERED changes.
      if (holder == null || holder == id) put(SERVICE_ID, serviceId.toString())
    }
    update(id, values)
  }

  fun setProfileName(id: RecipientId, profileName: ProfileName) {
    update(id, ContentValues().apply {
      put(PROFILE_GIVEN_NAME, profileName.givenName)
      put(PROFILE_FAMILY_NAME, profileName.familyName)
    })
  }

  fun setUsername(id: RecipientId, username: String?) {
    update(id, ContentValues().apply { put(USERNAME, username) })
  }

  fun setProfileSharing(id: RecipientId, enabled: Boolean) {
    // Booleans are stored as 1 or 0, and readRecord treats only 1 as true.
    update(id, ContentValues().apply { put(PROFILE_SHARING, if (enabled) 1 else 0) })
  }

  fun setBlocked(id: RecipientId, blocked: Boolean) {
    update(id, ContentValues().apply { put(BLOCKED, if (blocked) 1 else 0) })
  }

  /** The URL of the profile avatar that is stored locally, or null for none. */
  fun setProfileAvatar(id: RecipientId, avatarUrl: String?) {
    update(id, ContentValues().apply { put(PROFILE_AVATAR, avatarUrl) })
  }

  /** Replaces the recipient's LINK membership types (stored comma-separated). */
  fun setMembershipTypes(id: RecipientId, types: List<String>) {
    // An empty list stores an empty string rather than null; ["a", "b"] stores "a,b".
    update(id, ContentValues().apply { put(MEMBERSHIP_TYPES, types.joinToString(",")) })
  }

  /** Stores the account kind and the virtual profile of a LINK account card; what the card lacks is cleared. */
  fun setVirtualAccountProfileFromLinkSocialCard(
    id: RecipientId,
    accountType: String?,
    accountTypeSet: Boolean,
    virtualProfileBlobPresent: Boolean,
    virtualCategoryStr: String?,
    acceptsUserMessages: Boolean,
    localizedStatusLabel: String
  ) {
    update(id, ContentValues().apply {
      // Every field is written on each call, so a card without a value clears what was stored;
      // accountType is kept only when accountTypeSet is true, and null is written otherwise.
      put(ACCOUNT_TYPE, accountType.takeIf { accountTypeSet })
      put(VIRTUAL_CATEGORY, virtualCategoryStr.takeIf { virtualProfileBlobPresent })
      // Set to 1 only when the blob is present and the card accepts messages; a missing blob with
      // acceptsUserMessages true gives 0.
      put(ACCEPTS_USER_MESSAGES, if (virtualProfileBlobPresent && acceptsUserMessages) 1 else 0)
      // The non-null label becomes null when no blob is present.
      put(STATUS_LABEL, localizedStatusLabel.takeIf { virtualProfileBlobPresent })
    })
  }

  /** Stamps the time the recipients' profiles were last fetched. */
  fun markProfilesFetched(ids: Collection<RecipientId>, time: Long) {
    val values = ContentValues().apply { put(LAST_PROFILE_FETCH, time) }
    // One transaction wraps all the rows, so either every timestamp is stored or, if an update
    // throws, none is; an empty collection commits nothing.
    databaseHelper.writableDatabase.beginTransaction()
    try {
      // The same ContentValues serves every row, because only the id in the WHERE clause changes.
      ids.forEach { update(it, values) }
      databaseHelper.writableDatabase.setTransactionSuccessful()
    } finally {
      databaseHelper.writableDatabase.endTransaction()
    }
  }

  /**
   * The registered recipients with a service id whose chat was active since
   * [lastInteractionThreshold] and whose profile was last fetched before [lastProfileFetchThreshold],
   * the longest unfetched first, at most [limit].
   */
  fun getRecipientsForRoutineProfileFetch(lastInteractionThreshold: Long, lastProfileFetchThreshold: Long, limit: Int): List<RecipientId> =
    readable.rawQuery(
      """
      SELECT r.$ID FROM $TABLE_NAME r INNER JOIN ${ThreadTable.TABLE_NAME} t ON t.${ThreadTable.RECIPIENT_ID} = r.$ID
      WHERE r.$SERVICE_ID IS NOT NULL AND r.$REGISTERED = ? AND t.${ThreadTable.DATE} > ? AND r.$LAST_PROFILE_FETCH < ?
      ORDER BY r.$LAST_PROFILE_FETCH ASC LIMIT ?
      """,
      arrayOf(RegisteredState.REGISTERED_ID.toString(), lastInteractionThreshold.toString(), lastProfileFetchThreshold.toString(), limit.toString())
    ).use { cursor ->
      buildList { while (cursor.moveToNext()) add(RecipientId.from(cursor.getLong(0))) }
    }

  /**
   * The recipient with this service id and phone number. When they are on two rows, the phone
   * number's row is merged into the service id's row (its phone number, profile sharing, chat and
   * messages move over) unless that row is this account's own and [changeSelf] is false.
   */
  fun getAndPossiblyMerge(serviceId: ServiceId?, e164: String?, changeSelf: Boolean): RecipientId {
    // At least one key is needed. With only one, the plain get-or-insert for that key is used and
    // nothing is merged.
    require(serviceId != null || e164 != null) { "Need a service id or a phone number" }
    if (serviceId == null) return getOrInsertFromE164(e164!!)
    if (e164 == null) return getOrInsertFromServiceId(serviceId)

    // Lookups, inserts and any merge share this transaction, so a failure part way through a merge
    // leaves both rows as they were.
    val db = writable
    db.beginTransaction()
    try {
      val bySid = getByServiceId(serviceId).orElse(null)
      val byE164 = getByE164(e164).orElse(null)
      // Example with the service id on row 5 and the phone number on row 9. If neither is found, a
      // new row gets both. If only the phone row exists, it gains the service id. If only the
      // service id row exists, it gains the phone number. If both are on one row, that row is
      // returned as is. Otherwise row 9 is merged into row 5, and 5 is returned.
      val result = when {
        bySid == null && byE164 == null -> {
          val values = ContentValues().apply {
            put(SERVICE_ID, serviceId.toString())
            put(E164, e164)
          }
          RecipientId.from(db.insert(TABLE_NAME, null, values))
        }
        bySid == null -> {
          update(byE164!!, ContentValues().apply { put(SERVICE_ID, serviceId.toString()) })
          byE164
        }
        byE164 == null -> {
          setE164(bySid, e164)
          bySid
        }
        bySid == byE164 -> bySid
        // When the phone number is this account's own and changeSelf is false, the two rows stay
        // apart and the service id's row is returned without the phone number.
        !changeSelf && e164 == org.thoughtcrime.securesms.keyvalue.SignalStore.account().e164 -> bySid
        else -> {
          merge(into = bySid, from = byE164, e164 = e164)
          bySid
        }
      }
      // Marked successful only after the result is chosen; an exception skips this line, and
      // endTransaction then rolls back.
      db.setTransactionSuccessful()
      return result
    } finally {
      db.endTransaction()
    }
  }

  /**
   * Moves the phone number, profile sharing, chat and messages of from onto into, then deletes the
   * from row.
   */
  private fun merge(into: RecipientId, from: RecipientId, e164: String) {
    val db = writable
    // Read before any change, because from's profile sharing decides into's below.
    val fromRecord = getRecord(from)
    // Cleared first because E164 is UNIQUE; setting it on into while from still holds it would
    // break the constraint.
    update(from, ContentValues().apply { putNull(E164) })
    update(into, ContentValues().apply {
      put(E164, e164)
      // Profile sharing is only raised to 1 and never cleared, so into keeps any sharing it
      // already had.
      if (fromRecord.isProfileSharing) put(PROFILE_SHARING, 1)
    })
    val threads = databaseHelper.threadTable
    val fromThread = threads.getThreadIdIfExistsFor(from)
    // -1 means from has no thread, so there is nothing to move.
    if (fromThread != -1L) {
      val intoThread = threads.getThreadIdIfExistsFor(into)
      // Thread RECIPIENT_ID is UNIQUE, so from's thread can be handed over only when into has
      // none. Otherwise its messages move into into's thread and the emptied thread is deleted.
      if (intoThread == -1L) {
        db.update(ThreadTable.TABLE_NAME, ContentValues().apply { put(ThreadTable.RECIPIENT_ID, into.toLong()) }, "${ThreadTable.ID} = ?", arrayOf(fromThread.toString()))
      } else {
        db.update(MessageTable.TABLE_NAME, ContentValues().apply { put(MessageTable.THREAD_ID, intoThread) }, "${MessageTable.THREAD_ID} = ?", arrayOf(fromThread.toString()))
        db.delete(ThreadTable.TABLE_NAME, "${ThreadTable.ID} = ?", arrayOf(fromThread.toString()))
      }
    }
    // Runs last, after from's thread was reassigned or deleted, so removing the row leaves no
    // thread pointing at it.
    db.delete(TABLE_NAME, "$ID = ?", arrayOf(from.serialize()))
  }

  fun markUnregistered(id: RecipientId) {
    update(id, ContentValues().apply { put(REGISTERED, RegisteredState.NOT_REGISTERED_ID) })
  }

  fun setE164(id: RecipientId, e164: String) {
    update(id, ContentValues().apply { put(E164, e164) })
  }

  /** Writes the row, and has the screens that follow the recipient read it again. */
  private fun update(id: RecipientId, values: ContentValues) {
    // The refresh fires only when a row changed; an unknown id writes nothing and notifies nobody.
    if (writable.update(TABLE_NAME, values, "$ID = ?", arrayOf(id.serialize())) > 0) LiveRecipientCache.refreshIfFollowed(id)
  }

  private fun readRecord(cursor: Cursor): RecipientRecord {
    // Maps SQL NULL to Kotlin null. getColumnIndexOrThrow throws if the cursor lacks a column, so
    // the query must select every column, as getRecord does with a null projection.
    fun string(column: String): String? = cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getString(it) }
    fun long(column: String): Long = cursor.getLong(cursor.getColumnIndexOrThrow(column))
    // Only the columns listed here reach the record; membership types, account type, virtual
    // category, status label and blocked are not read.
    return RecipientRecord(
      id = RecipientId.from(long(ID)),
      serviceId = ServiceId.parseOrNull(string(SERVICE_ID)),
      e164 = string(E164),
      groupId = string(GROUP_ID),
      registered = long(REGISTERED).toInt(),
      systemProfileName = ProfileName.fromParts(string(SYSTEM_GIVEN_NAME), string(SYSTEM_FAMILY_NAME)),
      profileName = ProfileName.fromParts(string(PROFILE_GIVEN_NAME), string(PROFILE_FAMILY_NAME)),
      username = string(USERNAME),
      profileAvatar = string(PROFILE_AVATAR),
      profileKey = string(PROFILE_KEY),
      isProfileSharing = long(PROFILE_SHARING) == 1L,
      lastProfileFetch = long(LAST_PROFILE_FETCH)
    )
  }
}
