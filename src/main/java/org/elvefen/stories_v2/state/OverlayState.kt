/*
 * Names the one overlay open in the viewer, or NONE.
 */
package org.elvefen.stories_v2.state

enum class OverlayState {
  NONE,
  CONTEXT_MENU,
  VIEWERS,
  SHARE,
  REACTION_PICKER,
  ANONYMOUS_SHEET,
  KEYBOARD
}
