/*
 * Forwards reaction catalog state to the reaction picker, and does nothing while reactionPicker is
 * null.
 */
package org.elvefen.reels

import org.elvefen.content_base.state.ReactionCatalogState

@Suppress("FunctionNaming", "FunctionName")
internal fun ReelsFragment.applyReactionCatalog(state: ReactionCatalogState) {
  reactionPicker?.updateCatalog(state)
}
