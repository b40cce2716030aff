/*
 * Selects whether the Google button signs in or links an account.
 */
package org.elvefen.authv2.ui

enum class GoogleAuthenticationButtonMode {
  SIGN_IN,
  LINK,
}
