/*
 * Gives the device's current passkey capability whenever it is asked.
 */
package org.elvefen.authv2.platform

interface PasskeyCapabilityProvider {
  fun current(): PasskeyCapability
}
