/*
 * Delivery options for a region, with optional region and calling codes.
 */
package org.elvefen.authv2.domain

data class OtpProviderCatalog(
    val countryRegionCode: String?,
    val countryCallingCode: String?,
    val options: List<OtpProviderOption>
) {
    /**
     * True only if providerId is listed and another id exists: [sms, telegram] with sms gives
     * true, [sms] gives false.
     */
    fun hasSelectableAlternativeTo(providerId: String?): Boolean {
        return providerId != null &&
            options.any { it.id == providerId } &&
            options.any { it.id != providerId }
    }
}
