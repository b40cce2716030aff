package org.elvefen.stories_v2.viewmodel

import clientapi.common.v1.ErrorCode
import org.elvefen.domain.stories.model.StoryViewer
import org.elvefen.domain.stories.model.StoryViewersPage
import org.elvefen.request.clientapi.ClientApiException

/**
 * Maps a viewers-page load failure to a UI phase: a story that was not found is
 * [ViewersUiState.Phase.Unavailable], a rejected caller
 * [ViewersUiState.Phase.Forbidden], anything else [ViewersUiState.Phase.Error].
 */
fun failurePhase(e: Exception): ViewersUiState.Phase =
    when ((e as? ClientApiException)?.code) {
        ErrorCode.ERROR_CODE_NOT_FOUND -> ViewersUiState.Phase.Unavailable
        ErrorCode.ERROR_CODE_PERMISSION_DENIED -> ViewersUiState.Phase.Forbidden
        else -> ViewersUiState.Phase.Error
    }

/**
 * Maps a viewers page to the sheet's UI state. Rows with a blank id are dropped and
 * duplicate ids removed. The page is locked unless the caller is premium and no row
 * is masked, or there are no viewers at all. The cursor is only followed for a page
 * that has more and is not locked.
 */
fun viewersPageState(
    page: StoryViewersPage,
    premium: Boolean,
    knownTotal: Int,
): ViewersUiState {
    // distinctBy keeps the first row seen for each id.
    val rawViewers = page.viewers.filter { it.id.isNotBlank() }.distinctBy { it.id }
    // A blank id marks a viewer row the server masked.
    val hasMaskedViewer = page.viewers.any { it.id.isBlank() }
    val viewers = rawViewers
    // Masked rows are counted too, so a gated list still shows its size, and knownTotal stops the
    // count from shrinking. Example: knownTotal 3 and 5 rows, 2 with blank ids, give 5.
    val total = maxOf(knownTotal, if (hasMaskedViewer) page.viewers.size else viewers.size)
    // A total of zero never locks, so a non-premium caller with no viewers gets Empty.
    val locked = !(premium && !hasMaskedViewer) && total > 0
    val phase = when {
        locked -> ViewersUiState.Phase.Locked
        viewers.isEmpty() -> ViewersUiState.Phase.Empty
        else -> ViewersUiState.Phase.Content
    }
    return ViewersUiState(
        phase = phase,
        viewers = if (locked) emptyList() else viewers,
        totalCount = total,
        premium = premium && !hasMaskedViewer,
        cursor = page.nextCursor.takeIf { page.hasMore && !locked },
    )
}
