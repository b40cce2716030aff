/*
 * Names the four states of a permission request, from unrequested to decided.
 */
package org.elvefen.authv2.domain

enum class PermissionDecision {
  NOT_REQUESTED,
  REQUESTING,
  GRANTED,
  DENIED
}
