/*
 * One selectable delivery option: its channel, access policy, title and optional icon and colors.
 */
package org.elvefen.authv2.domain

data class OtpProviderOption(
    val id: String,
    val provider: OtpProviderKind,
    val accessPolicy: OtpProviderAccessPolicy,
    val title: String,
    val providerName: String?,
    val iconUrl: String? = null,
    val backgroundColor: String? = null,
    val textColor: String? = null
)
