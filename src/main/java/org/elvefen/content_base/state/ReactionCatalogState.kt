/*
 * Models the loading lifecycle of the reaction catalog; reactions are available only in Ready.
 */
package org.elvefen.content_base.state

import org.elvefen.domain.model.Reaction

sealed interface ReactionCatalogState {
    data object Idle : ReactionCatalogState

    data object Loading : ReactionCatalogState

    data object Error : ReactionCatalogState

    data class Ready(val reactions: List<Reaction>) : ReactionCatalogState
}
