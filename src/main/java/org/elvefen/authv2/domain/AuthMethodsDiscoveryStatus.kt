/*
 * Holds a three-step status with no data or behavior attached.
 */
package org.elvefen.authv2.domain

enum class AuthMethodsDiscoveryStatus {
    IDLE,
    RUNNING,
    COMPLETE
}
