/*
 * Extension functions doing the same two-way conversion as the mapper classes, callable directly
 * on each model.
 */
package org.elvefen.targeting.data

import org.elvefen.request.models.Audience

/**
 * Each map entry becomes one RegionCode, in the map's iteration order.
 */
fun Audience.toMapped(): AudienceMapped {
    return AudienceMapped(
        id = id,
        userId = userId,
        title = title,
        countryNames = countryNames,
        regionNames = regionNames,
        countryCodes = countryCodes,
        regionCodes = regionCodes?.map { RegionCode(it.key,it.value) }?.let { ArrayList(it) },
        createdAt = createdAt
    )
}
/**
 * associate keeps only the last values set when a key repeats.
 */
fun AudienceMapped.toAudience(): Audience {
    return Audience(
        id = id,
        userId = userId,
        title = title,
        countryNames = countryNames,
        regionNames = regionNames,
        countryCodes = countryCodes,
        regionCodes = regionCodes?.associate { it.key to it.values }?.toMutableMap(),
        createdAt = createdAt
    )

}
