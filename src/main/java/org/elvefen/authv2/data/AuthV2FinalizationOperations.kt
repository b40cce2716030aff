/*
 * Declares the steps that finish an account setup over a verified bootstrap session: refreshing
 * account attributes, resolving the profile key, preparing pre-keys, then registering and marking
 * them per service-id type, registering FCM and committing the local account. The network-facing
 * steps declare IOException.
 */
package org.elvefen.authv2.data

import org.signal.libsignal.zkgroup.profiles.ProfileKey
import org.whispersystems.signalservice.api.push.ServiceIdType
import java.io.IOException

interface AuthV2FinalizationOperations {
  fun schedulePostRegistration()

  @Throws(IOException::class)
  fun refreshAccountAttributes(session: AuthV2VerifiedBootstrapSession)

  fun resolvePostBackupProfileKey(session: AuthV2VerifiedBootstrapSession): ProfileKey

  fun prepareKeyMaterial(session: AuthV2VerifiedBootstrapSession): AuthV2PreparedPreKeys

  @Throws(IOException::class)
  fun registerPreKeys(
    session: AuthV2VerifiedBootstrapSession,
    serviceIdType: ServiceIdType,
    batch: AuthV2PreKeyBatch
  )

  @Throws(IOException::class)
  fun registerFcm(session: AuthV2VerifiedBootstrapSession)

  fun markPreKeysRegistered(serviceIdType: ServiceIdType, batch: AuthV2PreKeyBatch)

  fun commitLocalAccount(session: AuthV2VerifiedBootstrapSession)
}
