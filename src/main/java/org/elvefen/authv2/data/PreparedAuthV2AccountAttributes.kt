/*
 * Bundles prepared account attributes with the profile key and an optional FCM token.
 */
package org.elvefen.authv2.data

import org.signal.libsignal.zkgroup.profiles.ProfileKey
import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

data class PreparedAuthV2AccountAttributes(
    val attributes: AuthV2Protos.AccountAttributes,
    val profileKey: ProfileKey,
    val fcmToken: String?,
)
