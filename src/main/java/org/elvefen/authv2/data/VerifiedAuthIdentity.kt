/*
 * Immutable value bundling identifiers, username, storage flag and token; only profileName and
 * avatarUrl may be null.
 */
package org.elvefen.authv2.data

data class VerifiedAuthIdentity(
    val aci: String,
    val pni: String,
    val e164: String,
    val username: String,
    val storageCapable: Boolean,
    val socialToken: String,
    val profileName: String?,
    val avatarUrl: String?,
)
