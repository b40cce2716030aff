package org.thoughtcrime.securesms

import org.whispersystems.signalservice.api.account.AccountAttributes

/** What this client supports, as told to the chat server with the account attributes. */
object AppCapabilities {

  /** The version of server-sent message formats this client reads. */
  private const val SERVER_MESSAGES_VERSION = 1

  /**
   * @param storageCapable whether the account's data can be kept in storage service (known once
   * the server said so at sign-in).
   */
  @JvmStatic
  fun getCapabilities(storageCapable: Boolean): AccountAttributes.Capabilities {
    return AccountAttributes.Capabilities(
      false,
      true,
      storageCapable,
      true,
      true,
      true,
      true,
      true,
      true,
      false,
      SERVER_MESSAGES_VERSION,
    )
  }
}
