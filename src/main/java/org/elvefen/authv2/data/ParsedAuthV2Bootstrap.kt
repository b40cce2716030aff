/*
 * Groups the parsed account identity, e164 string, chat password and account attributes, visible
 * only within this module.
 */
package org.elvefen.authv2.data

import org.whispersystems.textsecuregcm.auth.v2.proto.AuthV2Protos

internal data class ParsedAuthV2Bootstrap(
    val identity: AuthV2Protos.AccountIdentityResponse,
    val e164: String,
    val chatPassword: String,
    val accountAttributes: AuthV2Protos.AccountAttributes
)
