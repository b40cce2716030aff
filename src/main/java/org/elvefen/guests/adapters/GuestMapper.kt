/*
 * Turns activity and guest records into typed list item models. Each activity-based mapper first
 * runs its records through contact-name resolution: the record's uuid is parsed as a service id
 * and looked up among the Signal database recipients, and the system profile's given and family
 * names are joined into a contactName on a copy of the record. Records with no resolvable name
 * pass through unchanged, and incognito guests skip resolution entirely.
 */
package org.elvefen.guests.adapters

import org.elvefen.guests.adapters.viewHolders.models.AllActivitiesModel
import org.elvefen.guests.adapters.viewHolders.models.DownloadModel
import org.elvefen.guests.adapters.viewHolders.models.FavoriteModel
import org.elvefen.guests.adapters.viewHolders.models.GuestIncognitoModel
import org.elvefen.guests.adapters.viewHolders.models.GuestModel
import org.elvefen.guests.adapters.viewHolders.models.ScreenShotModel
import org.elvefen.guests.adapters.viewHolders.models.SharesModel
import org.elvefen.guests.adapters.viewHolders.models.UnfollowModel
import org.elvefen.request.models.ActivitiesModel
import org.elvefen.request.models.Guest
import org.elvefen.request.models.GuestSingleResponse

class GuestMapper {
    /**
     * Returns null for a null or empty uuid, an unparsable id, an unknown recipient, a blank name,
     * or any exception thrown during lookup, so callers keep the original record.
     */
    private fun getContactNameByUuid(uuid: String?): String? {
        if (uuid.isNullOrEmpty()) return null
        return try {
            val serviceId = org.whispersystems.signalservice.api.push.ServiceId.parseOrNull(uuid)
            if (serviceId == null) return null
            // orElse(null) unwraps the Optional lookup so a missing recipient becomes null.
            val recipientId = org.thoughtcrime.securesms.database.SignalDatabase.recipients.getByServiceId(serviceId).orElse(null)
            if (recipientId == null) return null
            val rec = org.thoughtcrime.securesms.database.SignalDatabase.recipients.getRecord(recipientId)
            buildContactName(rec.systemProfileName.givenName, rec.systemProfileName.familyName)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Empty parts are dropped before joining, so given "Ana" and family "" gives "Ana", and two
     * empty parts give null rather than an empty string.
     */
    private fun buildContactName(givenName: String?, familyName: String?): String? {
        val full = listOfNotNull(givenName, familyName)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        return full.takeIf { it.isNotEmpty() }
    }

    private fun withContactName(item: ActivitiesModel): ActivitiesModel {
        val resolvedName = getContactNameByUuid(item.uuid)
        // copy keeps every other field and only fills contactName when a name was found.
        return if (resolvedName != null) item.copy(contactName = resolvedName) else item
    }

    private fun withContactNameList(items: List<ActivitiesModel>): List<ActivitiesModel> =
        items.map { withContactName(it) }

    fun guestModelMapper(data: ArrayList<ActivitiesModel>): List<GuestModel> =
        withContactNameList(data).map { GuestModel(it) }

    /**
     * Guest records are wrapped directly, without any contact-name lookup.
     */
    fun guestIncognitoModelMapper(data: ArrayList<Guest>): List<GuestIncognitoModel> =
        data.map { GuestIncognitoModel(it) }

    fun singleGuestModelMapper(data: ActivitiesModel): GuestSingleResponse =
        GuestSingleResponse(withContactName(data))

    fun allActivitiesMapper(data: List<ActivitiesModel>): List<AllActivitiesModel> =
        withContactNameList(data).map { AllActivitiesModel(it) }

    fun screenshotModelMapper(data: List<ActivitiesModel>): List<ScreenShotModel> =
        withContactNameList(data).map { ScreenShotModel(it) }

    fun downloadModelMapper(data: List<ActivitiesModel>): List<DownloadModel> =
        withContactNameList(data).map { DownloadModel(it) }

    fun sharesModelMapper(data: List<ActivitiesModel>): List<SharesModel> =
        withContactNameList(data).map { SharesModel(it) }

    fun favoritesModelMapper(data: List<ActivitiesModel>): List<FavoriteModel> =
        withContactNameList(data).map { FavoriteModel(it) }

    fun unfollowsModelMapper(data: List<ActivitiesModel>): List<UnfollowModel> =
        withContactNameList(data).map { UnfollowModel(it) }
}
