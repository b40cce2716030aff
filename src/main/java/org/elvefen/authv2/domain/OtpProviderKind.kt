/*
 * Delivery channels, each mapped to a fixed lowercase stableId string.
 */
package org.elvefen.authv2.domain

enum class OtpProviderKind(val stableId: String) {
    TELEGRAM("telegram"),
    SMS("sms"),
    VIBER("viber"),
    WHATSAPP("whatsapp")
}
