/*
 * Calls the launch endpoint through SocialV2Api and unwraps the result, so callers get either data
 * or a thrown exception.
 */
package org.elvefen.mini_app.repository

import org.elvefen.mini_app.model.MiniAppResponse
import org.elvefen.request.ApiResult
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.executeAndWrap

class MiniAppRepositoryImpl(
    private val api: SocialV2Api,
) : MiniAppRepository {

    override suspend fun launch(appId: String): MiniAppResponse {
        // A success whose data is null is also turned into an exception.
        return when (val result = executeAndWrap(api.launchMiniApp(appId))) {
            is ApiResult.Success -> result.data ?: throw Exception("Empty response")
            is ApiResult.Error -> throw result.e
        }
    }
}
