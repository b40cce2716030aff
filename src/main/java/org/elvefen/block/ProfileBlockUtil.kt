/*
 * Sends block, report and unblock requests to a remote API on an IO coroutine, then mirrors the
 * outcome in the local recipient store. An optional callback receives the result on the main
 * thread. The API and the search history repository come from Koin when the object is built. The
 * uuid field, which updateUuid can change, picks the local recipient and is separate from the ids
 * in the request params.
 */
package org.elvefen.block

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent
import org.elvefen.contacts.repository.SearchHistoryRepository
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.BlockUser
import org.elvefen.request.models.BlockUserParams
import org.elvefen.request.models.BlockUserRequest
import org.elvefen.request.models.UnblockUserRequest
import org.thoughtcrime.securesms.recipients.Recipient
import org.thoughtcrime.securesms.recipients.RecipientId
import org.thoughtcrime.securesms.recipients.RecipientUtil

private val TAG = "ProfileBlockUtil"

class ProfileBlockUtil(
    val context: Context, var uuid: String
) {

    private val api: SocialV2Api = KoinJavaComponent.get(SocialV2Api::class.java)
    private val searchHistoryRepository: SearchHistoryRepository = KoinJavaComponent.get(SearchHistoryRepository::class.java)

    fun updateUuid(newUuid: String) {
        uuid = newUuid
    }

    fun block(
        blockParams: BlockUserParams, callback: ((Boolean) -> Unit)? = null
    ) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                // A report whose blockUser flag is false sends only the report. Any other case
                // sends a block request, which carries a report payload only when a report exists.
                val call = if (blockParams.report != null && !blockParams.report.blockUser) {
                    api.reportUser(
                        blockParams.report
                    )
                } else {
                    api.blockUser(
                        BlockUserRequest(
                            blockParams.userId,
                            blockParams.uuid,
                            blockParams.report?.let { BlockUser(it.categoryId, blockParams.extraComment, blockParams.report.messages) })
                    )
                }

                // The request runs synchronously here, on the IO dispatcher of the scope above.
                val response = call.execute()
                
                // The callback fires before the local steps below, so its value reflects only the
                // server response.
                withContext(Dispatchers.Main) {
                    callback?.invoke(response.isSuccessful)
                }

                // The local block depends only on type being "block" and runs even when the server
                // call failed. Removing the user from search history also needs a successful
                // response and a non-null, nonzero userId.
                if (blockParams.type == "block") {
                    if (
                        response.isSuccessful &&
                        blockParams.userId != null &&
                        blockParams.userId != 0
                    ) {
                        searchHistoryRepository.removeFromHistory(blockParams.userId)
                    }
                    
                    val block = getRecipientId(uuid)?.let { Recipient.resolved(it) }

                    if (block != null) {
                        RecipientUtil.block(context, block)
                    }

                }

            } catch (e: Exception) {

                // Any exception, from the network or from the local steps, reports false. An
                // exception thrown after the callback above has already run makes it fire a second
                // time.
                Log.e(TAG, "Error while blocking user: ${e.message}")

                withContext(Dispatchers.Main) {
                    callback?.invoke(false)
                }

            }
        }
    }

    fun unBlock(
        unblockParams: UnblockUserRequest, callback: ((Boolean) -> Unit)?
    ) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            try {
                val call = api.unblockUser(unblockParams)
                val response = call.execute()
                // The recipient is unblocked locally whether or not the server call succeeded, and
                // this happens before the callback.
                val unblock = getRecipientId(uuid)?.let { Recipient.resolved(it) }
                if (unblock != null) {
                    RecipientUtil.unblock(context, unblock)
                }
                withContext(Dispatchers.Main) {
                    callback?.invoke(response.isSuccessful)
                }
            } catch (e: Exception) {

                Log.e(TAG, "Error while unBlocking user: ${e.message}")

                withContext(Dispatchers.Main) {
                    callback?.invoke(false)
                }
            }
        }
    }

    /**
     * Returns null for a null or empty uuid, or when fromSidOrE164 throws. Callers then skip the
     * local block or unblock.
     */
    private fun getRecipientId(uuid: String?): RecipientId? {
        return try {
            if (uuid?.isNotEmpty() == true) {
                RecipientId.fromSidOrE164(uuid)
            } else null
        } catch (e: Exception) {
            null
        }
    }

}
