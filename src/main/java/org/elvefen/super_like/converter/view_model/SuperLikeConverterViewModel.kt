package org.elvefen.super_like.converter.view_model

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.elvefen.domain.usecase.super_like.ConvertSuperLikeUseCase
import org.elvefen.request.models.SuperLikeBalance
import org.elvefen.request.models.SuperLikeConvertRequest
import org.elvefen.super_like.converter.state.ConverterStep
import org.elvefen.super_like.converter.state.ConverterUiState

/**
 * ViewModel for the super-like converter screen.
 *
 * MutableStateFlow state + one-shot SharedFlow events + Dispatchers.IO around
 * the network call. The screen supplies the initial [SuperLikeBalance] — this
 * VM does not refetch on init.
 *
 * Convert behaviour:
 * - On success the server's new balance is swapped into state, `amount` is
 *   reset to 0, the step switches to [ConverterStep.Success] and
 *   [ConverterEvent.Converted] is emitted.
 * - On failure, [ConverterEvent.Error] is emitted and `converting` flips back
 *   to false so the user can retry.
 */
internal class SuperLikeConverterViewModel(
    initialBalance: SuperLikeBalance,
    private val convertSuperLikeUseCase: ConvertSuperLikeUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(initialState(initialBalance))
    val uiState: StateFlow<ConverterUiState> = _uiState.asStateFlow()

    /**
     * tryEmit never suspends, and the single extra slot holds one event for a slow collector. With
     * no collector at all, the event is dropped.
     */
    private val _events = MutableSharedFlow<ConverterEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<ConverterEvent> = _events.asSharedFlow()

    // ── slider updates ──────────────────────────────────────────────────────
    fun setEarnedAmount(raw: Int) {
        _uiState.update { it.copy(amount = it.snapEarned(raw)) }
    }

    fun setMainAmount(raw: Int) {
        _uiState.update { it.copy(amount = it.snapMain(raw)) }
    }

    // ── convert ─────────────────────────────────────────────────────────────
    fun convert() {
        // The request amount and the success preview both come from this snapshot, even if the
        // slider moves while the call runs.
        val current = _uiState.value
        // Blocks a second request while one is in flight, for example after a double tap.
        if (!current.canConvert || current.converting) return

        _uiState.update { it.copy(converting = true) }
        viewModelScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    convertSuperLikeUseCase(SuperLikeConvertRequest(current.amount))
                }
                // Swap to the server's balance, reset the chosen earned amount,
                // and transition to the success step.
                _uiState.update {
                    // gained comes from the pre-convert amount and rate, not from figures in the
                    // response.
                    it.copy(
                        balance = response.balance,
                        amount = 0,
                        step = ConverterStep.Success(gained = current.mainGained),
                        converting = false,
                    )
                }
                _events.tryEmit(ConverterEvent.Converted(response.balance))
            } catch (e: CancellationException) {
                // Cancellation is rethrown, for example when the view model is cleared, so the
                // coroutine ends instead of reporting Error.
                throw e
            } catch (e: Exception) {
                // amount stays as chosen, so a retry sends the same value.
                _uiState.update { it.copy(converting = false) }
                _events.tryEmit(ConverterEvent.Error)
            }
        }
    }

    private companion object {
        /** Default chosen earned amount when the screen first opens. */
        const val DEFAULT_AMOUNT = 100
    }

    private fun initialState(balance: SuperLikeBalance): ConverterUiState {
        val base = ConverterUiState(
            balance = balance,
            amount = 0,
            step = ConverterStep.Configure,
            converting = false,
        )
        // With nothing convertible, amount stays 0 and canConvert stays false.
        if (!base.canConvertAnything) return base
        // Suggest a reasonable starting amount but never below the convertible
        // minimum and never above what's actually on the balance.
        val suggested = DEFAULT_AMOUNT.coerceAtMost(base.earnedMax).coerceAtLeast(base.minToConvert)
        // The suggestion is snapped onto the step grid. With step 30, min 50 and earned 1000, the
        // suggested 100 becomes 90.
        return base.copy(amount = base.snapEarned(suggested))
    }
}
