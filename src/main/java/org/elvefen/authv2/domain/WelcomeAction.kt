/*
 * Two actions the welcome step can take: continue or transfer.
 */
package org.elvefen.authv2.domain

enum class WelcomeAction {
  CONTINUE,
  TRANSFER
}
