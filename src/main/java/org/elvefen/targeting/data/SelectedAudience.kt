/*
 * Mutable holder for an audience's id, title and country and region selections.
 */
package org.elvefen.targeting.data

data class SelectedAudience(
    var id: Int?,
    var title: String?,
    var countryNames: List<String>? = null,
    var countryCodes: Set<String>? = null,
    var regionCodes: Map<String, Set<String>>? = null,
    var regionNames: List<String>? = null
)
