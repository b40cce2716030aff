/*
 * Turns a ContactSearchConfiguration into the forward sheet's rows. load walks the sections in
 * order and passes each section's recipient ids through one local helper. The helper skips self
 * unless the section allows it, drops ids already seen, reads the record, and applies both the
 * section's filter and the query. displayName supplies each row's name, and matches tests it and
 * the other fields against the query.
 */
package org.thoughtcrime.securesms.conversation.mutiselect.forward

import org.thoughtcrime.securesms.contacts.paged.ContactSearchConfiguration
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.database.model.RecipientRecord
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId

/** Reads the chats a forward sheet offers for a [ContactSearchConfiguration]. */
class MultiselectForwardRepository {

  /** One row of the sheet. */
  data class Row(val id: RecipientId, val name: String, val avatarUrl: String?, val isGroup: Boolean)

  /**
   * The rows of every section of [configuration], in section order, each recipient once, filtered
   * by the configuration's query (name, username or phone number, ignoring case). Runs queries:
   * call off the main thread.
   */
  fun load(configuration: ContactSearchConfiguration): List<Row> {
    /**
     * Null when self cannot be read. Then no id equals it, and self is never skipped.
     */
    val selfId = runCatching { Recipient.self().id }.getOrNull()
    val seen = LinkedHashSet<RecipientId>()
    val rows = ArrayList<Row>()
    fun addAll(ids: List<RecipientId>, includeSelf: Boolean, filter: (RecipientRecord) -> Boolean) {
      for (id in ids) {
        if (!includeSelf && id == selfId) continue
        // An id is marked seen before the filters run. So a recipient rejected in one section, for
        // example by the query under Recents, is not offered by a later section either.
        if (!seen.add(id)) continue
        val record = SignalDatabase.recipients.getRecord(id)
        // The section filter runs first, and the query applies to every section alike.
        if (!filter(record) || !record.matches(configuration.query)) continue
        rows += Row(id, record.displayName(), record.profileAvatar, record.groupId != null)
      }
    }
    for (section in configuration.sections) {
      when (section) {
        is ContactSearchConfiguration.Section.Recents ->
          addAll(SignalDatabase.threads.getRecentRecipientIds(), section.includeSelf) { true }
        is ContactSearchConfiguration.Section.Individuals ->
          addAll(SignalDatabase.recipients.getSystemContacts(), section.includeSelf) { record ->
            record.groupId == null &&
              (section.transportType == ContactSearchConfiguration.TransportType.ALL ||
                record.registered == org.thoughtcrime.securesms.database.RecipientTable.RegisteredState.REGISTERED_ID)
          }
        is ContactSearchConfiguration.Section.Groups ->
          addAll(SignalDatabase.recipients.getGroups(), includeSelf = false) { true }
      }
    }
    return rows
  }

  /**
   * The first non-blank of system name, profile name and username, then the phone number, else an
   * empty string.
   */
  private fun RecipientRecord.displayName(): String =
    systemProfileName.toString().ifBlank { null }
      ?: profileName.toString().ifBlank { null }
      ?: username?.takeIf { it.isNotBlank() }
      ?: e164
      ?: ""

  private fun RecipientRecord.matches(query: String?): Boolean {
    // A null or blank query matches every record. Otherwise the trimmed query must occur in the
    // name, username or phone number, ignoring case, so " ann " matches "Joanna".
    if (query.isNullOrBlank()) return true
    return listOfNotNull(displayName(), username, e164).any { it.contains(query.trim(), ignoreCase = true) }
  }
}
