/*
 * Converts an Audience into an AudienceMapped, turning the regionCodes map into a list of
 * RegionCode entries.
 */
package org.elvefen.targeting.data

import org.elvefen.data.mapper.Mapper
import org.elvefen.request.models.Audience

class AudienceToAudienceMapped : Mapper<Audience, AudienceMapped> {

    override fun transform(data: Audience): AudienceMapped {
        // A null map stays null, and an empty map becomes an empty list; the list is wrapped in
        // ArrayList because the target field has that type.
        return AudienceMapped(
            id = data.id,
            userId = data.userId,
            title = data.title,
            countryNames = data.countryNames,
            regionNames = data.regionNames,
            countryCodes = data.countryCodes,
            regionCodes = data.regionCodes?.map { RegionCode(it.key,it.value) }
                ?.let { ArrayList(it) },
            createdAt = data.createdAt
        )
    }
}
