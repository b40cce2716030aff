package org.thoughtcrime.securesms.components.settings.app.privacy

/**
 * Whether the Premium badge shows next to the user's name, and whether the switch may be used
 * (it is not while a change is being saved).
 */
data class PremiumVisibilityState(
    val showPremiumIcon: Boolean,
    val isEnabled: Boolean,
)
