package org.elvefen.stories_v2.upload.view

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Consumes every pointer change for as long as the scope is active.
internal suspend fun AwaitPointerEventScope.consumePointerChanges() {
    // Never returns normally; the loop ends only when the enclosing coroutine is cancelled.
    while (true) {
        awaitPointerEvent().changes.forEach { change -> change.consume() }
    }
}
