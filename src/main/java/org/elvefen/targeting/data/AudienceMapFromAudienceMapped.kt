/*
 * Converts an AudienceMapped back into an Audience, copying each field as is except regionCodes.
 */
package org.elvefen.targeting.data

import org.elvefen.data.mapper.Mapper
import org.elvefen.request.models.Audience

class AudienceMapFromAudienceMapped : Mapper<AudienceMapped, Audience> {

    override fun transform(data: AudienceMapped): Audience {
        // associate keeps only the last entry for a repeated key, so two RegionCode items with key
        // "US" collapse to one.
        return Audience(
            id = data.id,
            userId = data.userId,
            title = data.title,
            countryNames = data.countryNames,
            regionNames = data.regionNames,
            countryCodes = data.countryCodes,
            regionCodes = data.regionCodes?.associate { it.key to it.values }?.toMutableMap(),
            createdAt = data.createdAt
        )
    }
}
