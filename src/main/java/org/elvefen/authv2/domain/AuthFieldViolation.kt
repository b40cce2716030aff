package org.elvefen.authv2.domain

/** Single field-level validation result. */
data class AuthFieldViolation(
    val field: String,
    val rule: String
)
