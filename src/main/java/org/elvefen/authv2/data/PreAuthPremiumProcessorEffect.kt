/*
 * Defines one-shot processor effects, whose toString hides the local id and phone number.
 */
package org.elvefen.authv2.data

sealed interface PreAuthPremiumProcessorEffect {
    class LaunchGooglePlay(val localId: String, val phoneE164: String) : PreAuthPremiumProcessorEffect {
        override fun toString(): String = "LaunchGooglePlay(identifiers=<redacted>)"
    }
}
