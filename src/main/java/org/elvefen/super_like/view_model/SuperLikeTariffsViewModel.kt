/*
 * Loads super-like tariff packs, keeps exactly one marked as selected, and turns a buy click into
 * a one-off payment event. The selection lives inside the packs as their isSelected flag, not in a
 * separate field. selectTariff and onBuyClicked read the current content, so they do nothing until
 * a load has produced it.
 */
package org.elvefen.super_like.view_model

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.elvefen.domain.usecase.super_like.GetSuperLikeTariffsUseCase
import org.elvefen.request.models.SuperLikeGetPackagesResponse
import org.elvefen.request.models.SuperLikePackages

class SuperLikeTariffsViewModel(
    private val getSuperLikeTariffsUseCase: GetSuperLikeTariffsUseCase,
) : LoadableViewModel<SuperLikeGetPackagesResponse>() {

    sealed interface Event {
        data class OpenPayment(val pack: SuperLikePackages) : Event
    }

    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 1)
    val events: SharedFlow<Event> = _events.asSharedFlow()

    fun load() {
        launchLoad {
            val response = getSuperLikeTariffsUseCase()
            // The first pack is the default selection; with an empty list defaultId is null and no
            // pack gets marked.
            val defaultId = response.packs.firstOrNull()?.id

            response.copy(
                packs = response.packs.map { pack ->
                    pack.copy(isSelected = pack.id == defaultId)
                },
            )
        }
    }

    fun selectTariff(id: String) {
        val response = currentContent() ?: return
        // Picking the pack that is already selected returns early, so no new content is set.
        if (response.packs.firstOrNull { it.isSelected }?.id == id) return

        setContent(
            response.copy(
                packs = response.packs.map { pack ->
                    pack.copy(isSelected = pack.id == id)
                },
            )
        )
    }

    fun onBuyClicked() {
        val pack = selectedTariff() ?: return
        // With no replay and one spare buffer slot, tryEmit never suspends, and only collectors
        // subscribed at that moment receive the event.
        _events.tryEmit(Event.OpenPayment(pack))
    }

    private fun selectedTariff(): SuperLikePackages? {
        return currentContent()?.packs?.firstOrNull { it.isSelected }
    }
}
