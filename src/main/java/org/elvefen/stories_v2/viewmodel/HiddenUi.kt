/*
 * Hidden-list summary state: loading, a ready count, or unavailable.
 */
package org.elvefen.stories_v2.viewmodel

sealed interface HiddenUi {
    data object Loading : HiddenUi

    data class Ready(val count: Int) : HiddenUi

    data object Unavailable : HiddenUi
}
