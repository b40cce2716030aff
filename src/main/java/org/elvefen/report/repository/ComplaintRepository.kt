/*
 * Sends complaints about a post, comment or user to the remote API and serves complaint categories
 * from a local database cache refreshed from the API. complaint picks the endpoint by type and
 * rethrows the wrapped error on failure. getComplaintCategories reuses cached rows for a type
 * while the first row's expiry, in epoch seconds, is still ahead; otherwise it fetches, stamps and
 * stores a fresh list.
 */
package org.elvefen.report.repository

import org.elvefen.data.local.database.SocialDatabase
import org.elvefen.report.models.ComplaintCategory
import org.elvefen.report.models.ComplaintRequest
import org.elvefen.request.ApiResult
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.executeAndWrap

class ComplaintRepository(
    private val socialV2Api: SocialV2Api,
    private val socialDatabase: SocialDatabase,
) {

    fun complaint(
        type: Int,
        postId: Long? = null,
        commentId: Long? = null,
        userId: Int? = null,
        complaintId: Int,
        extraComment: String? = null,
    ) {
        when {
            // Nothing is sent when no target id is given or complaintId is 0.
            postId == null && commentId == null && userId == null -> return
            complaintId != 0 -> {}
            else -> return
        }
        val complaintRequest = ComplaintRequest(postId, commentId, userId, complaintId, extraComment)

        // Type 1 targets a post and 2 a comment; any other value goes to the user endpoint.
        val call = when(type) {
            1 -> socialV2Api.complaintPost(complaintRequest)
            2 -> socialV2Api.complaintComment(complaintRequest)
            else -> socialV2Api.complaintUser(complaintRequest)

        }
        when (val apiResult = executeAndWrap(call)) {
            is ApiResult.Success -> {}
            is ApiResult.Error -> throw apiResult.e
        }
    }

    /**
     * Only the first cached row's expiry is checked, since every row of a type is saved with the
     * same stamp; an empty or expired cache triggers a remote fetch whose error propagates.
     */
    fun getComplaintCategories(type: Int): List<ComplaintCategory> =
        getComplaintCategoriesFromLocal(type)
            .takeIf { it.isNotEmpty() && !isExpired(it.first().expire) }
            ?: getComplaintCategoriesFromRemote(type)
                .also {
                    // cached categories expire after six hours
                    saveComplaintCategoriesWithExpire(
                        it,
                        type,
                        6 * 60 * 60L + System.currentTimeMillis() / 1000L
                    )
                }

    private fun getComplaintCategoriesFromLocal(type: Int) =
        socialDatabase.reportCategoryDao().getByTypeList(type)

    private fun getComplaintCategoriesFromRemote(
        type: Int,
    ): List<ComplaintCategory>{
        val result = executeAndWrap(socialV2Api.getReportCategoriesByType(type))
        return (result as? ApiResult.Success)?.data ?:
            throw (result as ApiResult.Error).e
    }


    private fun saveComplaintCategoriesWithExpire(
        items: List<ComplaintCategory>,
        type: Int,
        expire: Long,
    ) {
        when {
            // An empty remote list is not stored, so the next call fetches again.
            items.isEmpty() -> return
            expire != 0L -> {}
            else -> return
        }

        items.onEach {
            it.expire = expire
            it.type = type
        }
        // The expired rows of this type go first; insertList aborts on an id already stored for
        // this type.
        socialDatabase.reportCategoryDao().deleteAllByType(type)
        socialDatabase.reportCategoryDao().insertList(items)
    }

    private fun isExpired(expire: Long): Boolean {
        // Expiry is compared in whole seconds, so a row with expire 1000 counts as expired once
        // the clock reaches 1001 s.
        return expire < System.currentTimeMillis() / 1000L
    }
}

private val TAG: String = ComplaintRepository::class.java.toString()
