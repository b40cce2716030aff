/*
 * Declares share link generation for a content type and scope, returning the request-layer
 * GenerateShareResponse.
 */
package org.elvefen.domain.repository

import org.elvefen.domain.model.ShareContentType
import org.elvefen.domain.model.ShareScope
import org.elvefen.request.models.GenerateShareResponse

/**
 * postId and username both default to null.
 */
interface ShareRepository {

    /**
     * 生成分享链接。
     */
    suspend fun generateShare(
        contentType: ShareContentType,
        scope: ShareScope,
        postId: Long? = null,
        username: String? = null
    ): GenerateShareResponse
}
