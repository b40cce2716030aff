/*
 * Four finalization states; declaration order fixes each constant's ordinal.
 */
package org.elvefen.authv2.domain

enum class AuthAccountFinalizationStatus {
    IDLE,
    RUNNING,
    COMPLETE,
    FAILED,
}
