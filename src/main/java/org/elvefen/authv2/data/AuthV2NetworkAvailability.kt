/*
 * A single-method contract that returns a boolean availability check, with the meaning of
 * availability left to implementations.
 */
package org.elvefen.authv2.data

interface AuthV2NetworkAvailability {
  fun isAvailable(): Boolean
}
