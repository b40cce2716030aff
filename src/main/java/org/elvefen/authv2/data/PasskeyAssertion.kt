/*
 * Carries the five raw byte fields of one passkey assertion, from credential id to user handle.
 */
package org.elvefen.authv2.data

data class PasskeyAssertion(
    val credentialId: ByteArray,
    val clientDataJson: ByteArray,
    val authenticatorData: ByteArray,
    val signature: ByteArray,
    val userHandle: ByteArray
)
