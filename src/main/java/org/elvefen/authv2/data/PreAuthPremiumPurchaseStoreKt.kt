@file:JvmName("PreAuthPremiumPurchaseStoreKt")

package org.elvefen.authv2.data

import org.elvefen.authv2.domain.OtpProviderKind

/**
 * Default provider for records that carry no provider id: the SMS stable id.
 */
internal val LEGACY_PREMIUM_OTP_PROVIDER_ID: String = OtpProviderKind.SMS.stableId

/**
 * Every known provider's stable id, used to check stored provider ids.
 */
internal val SUPPORTED_PREMIUM_OTP_PROVIDER_IDS: Set<String> = OtpProviderKind.entries.map { it.stableId }.toSet()
