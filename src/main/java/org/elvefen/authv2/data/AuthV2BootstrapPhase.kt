/*
 * Orders the bootstrap steps, from preparing the OTP request to recording the backup decision,
 * each with the integer code that is stored for it.
 */
package org.elvefen.authv2.data

import java.io.IOException

enum class AuthV2BootstrapPhase(
    val wireCode: Int,
) {
    OTP_REQUEST_PREPARED(0),
    REMOTE_IDENTITY_VERIFIED(1),
    KEY_MATERIAL_PREPARED(2),
    ACI_PREKEYS_REGISTERED(3),
    PNI_PREKEYS_REGISTERED(4),
    FCM_REGISTERED(5),
    LOCAL_ACCOUNT_COMMITTED(6),
    POST_REGISTRATION_SCHEDULED(7),
    PROFILE_PREPARED(8),
    PROFILE_COMMITTED(9),
    COMPLETE(10),
    BACKUP_DECISION_RECORDED(11),
    ;

    companion object {
        @Throws(IOException::class)
        fun fromWireCode(
            value: Int,
            recordVersion: Int,
        ): AuthV2BootstrapPhase {
            // Version 2 records used codes 8 and 9 for later-renumbered phases.
            if (recordVersion == 2) {
                // In a version 2 record, code 8 becomes POST_REGISTRATION_SCHEDULED and code 9
                // becomes COMPLETE; under any other version they decode to PROFILE_PREPARED and
                // PROFILE_COMMITTED.
                if (value == PROFILE_PREPARED.wireCode) return POST_REGISTRATION_SCHEDULED
                if (value == PROFILE_COMMITTED.wireCode) return COMPLETE
            }

            // Codes other than 8 and 9 use the plain lookup for every version, and an unmatched
            // code throws IOException.
            return entries.firstOrNull { it.wireCode == value }
                ?: throw IOException("Unknown Auth V2 bootstrap phase")
        }
    }
}
