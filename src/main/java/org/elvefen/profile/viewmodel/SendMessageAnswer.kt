/*
 * Sends an allow or deny answer for a message and reports the outcome only through the callback.
 */
package org.elvefen.profile.viewmodel

internal suspend fun ProfileViewModel.sendMessageAnswer(
    status: Int,
    id: Long,
    callback: (Boolean) -> Unit
) {
    try {
        // Only status 1 allows; any other value denies.
        val response = if (status == 1) {
            repository.allowMessage(id)
        } else {
            repository.denyMessage(id)
        }
        callback(response.success)
    } catch (e: Exception) {
        callback(false)
    }
}
