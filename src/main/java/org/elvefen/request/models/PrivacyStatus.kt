/*
 * Maps integer privacy codes to named privacy levels.
 */
package org.elvefen.request.models

enum class PrivacyStatus(val value: Int) {
    Disabled(0),
    Enabled(1),
    OnlyContacts(2);

    companion object {
        /**
         * Returns null for a null or unmatched code, such as 5.
         */
        fun fromValue(value: Int?): PrivacyStatus? = entries.find { it.value == value }
    }
}
