/*
 * Builds GenerateShareParams from the content type, scope and optional post id or username, calls
 * SocialV2Api.generateShareId through executeAndWrap, and returns the response body.
 */
package org.elvefen.data.repository

import org.elvefen.domain.model.ShareContentType
import org.elvefen.domain.model.ShareScope
import org.elvefen.domain.repository.ShareRepository
import org.elvefen.request.ApiResult
import org.elvefen.request.executeAndWrap
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.models.GenerateShareParams
import org.elvefen.request.models.GenerateShareResponse

class ShareRepositoryImpl(
    private val socialV2Api: SocialV2Api
) : ShareRepository {

    override suspend fun generateShare(
        contentType: ShareContentType,
        scope: ShareScope,
        postId: Long?,
        username: String?
    ): GenerateShareResponse {
        val params = GenerateShareParams(
            shareType = contentType.apiValue,
            scope = scope.apiValue,
            postId = postId,
            username = username
        )

        // A success with no body is thrown as a generic Exception, and an error rethrows the
        // wrapped exception, so callers only ever receive a non-null response.
        return when (val result = executeAndWrap(socialV2Api.generateShareId(params))) {
            is ApiResult.Success -> result.data ?: throw Exception("Empty response")
            is ApiResult.Error -> throw result.e
        }
    }
}
