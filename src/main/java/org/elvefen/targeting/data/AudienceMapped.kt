/*
 * Nullable copy of an Audience's fields, storing region codes as a RegionCode list instead of a
 * map.
 */
package org.elvefen.targeting.data

data class AudienceMapped(
    val id: Int? = null,
    val userId: Int? = null,
    val title: String? = null,
    val countryNames: List<String>? = null,
    val regionNames: List<String>? = null,
    val countryCodes: Set<String>? = null,
    val regionCodes: ArrayList<RegionCode>? = null,
    val createdAt: String? = null
)
