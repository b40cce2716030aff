/*
 * Two modes for starting a premium purchase: new or resume.
 */
package org.elvefen.authv2.domain

enum class PremiumBeginMode {
  NEW,
  RESUME
}
