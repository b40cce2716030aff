/*
 * Whether a delivery option is free or needs premium access.
 */
package org.elvefen.authv2.domain

enum class OtpProviderAccessPolicy {
    FREE,
    PREMIUM
}
