/*
 * Two-value tag for a presence source: TRAY or EXTRAS.
 */
package org.elvefen.stories_v2.state

enum class PresenceSource {
  TRAY,
  EXTRAS
}
