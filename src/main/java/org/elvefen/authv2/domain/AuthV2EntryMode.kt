/*
 * Distinguishes whether the auth flow is a first registration or a repeat one.
 */
package org.elvefen.authv2.domain

enum class AuthV2EntryMode {
    NEW_REGISTRATION,
    RE_REGISTRATION
}
