/*
 * A distinct IllegalStateException subtype with no message or cause, so callers can catch it on
 * its own.
 */
package org.elvefen.authv2.data

class AuthV2LocalAccountConflictException : IllegalStateException()
