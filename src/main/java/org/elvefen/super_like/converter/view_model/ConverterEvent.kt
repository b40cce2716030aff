package org.elvefen.super_like.converter.view_model

import org.elvefen.request.models.SuperLikeBalance

/**
 * One-shot outcomes the UI must react to once (not retain in state).
 */
internal sealed interface ConverterEvent {
    /** Convert succeeded; carries the new balance. */
    data class Converted(val balance: SuperLikeBalance) : ConverterEvent
    /**
     * Error carries no detail, and the chosen amount stays in state for a retry.
     */
    data object Error : ConverterEvent
}
