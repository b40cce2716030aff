/*
 * Holds a four-value finalization status, one of which is FAILED.
 */
package org.elvefen.authv2.domain

enum class AuthProfileFinalizationStatus {
    IDLE,
    RUNNING,
    FAILED,
    COMPLETE
}
