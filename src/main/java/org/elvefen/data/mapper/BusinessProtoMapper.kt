/*
 * Converts a business-account list response into a BusinessAccountPage. Rows whose account yields
 * no profile are skipped, and empty category or description strings become null. Post previews are
 * kept with their ids, and each of their media is mapped.
 */
package org.elvefen.data.mapper

import clientapi.business.v1.ListBusinessAccountsResponse
import org.elvefen.domain.model.BusinessAccount
import org.elvefen.domain.model.BusinessAccountPage
import org.elvefen.domain.model.BusinessPostPreview

fun ListBusinessAccountsResponse.toDomain(): BusinessAccountPage {
    val mappedAccounts = accounts.mapNotNull { row ->
        val profile = row.account.toProfile() ?: return@mapNotNull null
        BusinessAccount(
            profile = profile,
            categoryId = row.category_id.takeIf { it.isNotEmpty() },
            description = row.description.takeIf { it.isNotEmpty() },
            postPreviews = row.post_previews.map { preview ->
                BusinessPostPreview(
                    id = preview.id,
                    medias = preview.medias.map { it.toDomain() },
                )
            },
        )
    }
    // The cursor is kept only alongside has_more. has_more without a cursor does not throw here;
    // it produces hasMore true with a null cursor.
    val mappedCursor = if (has_more && next_cursor.isNotEmpty()) next_cursor else null
    return BusinessAccountPage(
        accounts = mappedAccounts,
        nextCursor = mappedCursor,
        hasMore = has_more,
    )
}
