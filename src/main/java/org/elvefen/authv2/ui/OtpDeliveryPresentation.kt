/*
 * Pairs an SMS flag with a channel name; visible only within its module.
 */
package org.elvefen.authv2.ui

internal data class OtpDeliveryPresentation(
    val isSms: Boolean,
    val channelName: String,
)
