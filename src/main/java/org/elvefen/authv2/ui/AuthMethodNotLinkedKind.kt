/*
 * Two values, PASSKEY and GOOGLE, with no data or behavior.
 */
package org.elvefen.authv2.ui

enum class AuthMethodNotLinkedKind {
  PASSKEY,
  GOOGLE
}
