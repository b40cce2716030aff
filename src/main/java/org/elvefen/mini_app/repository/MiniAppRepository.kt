/*
 * Suspending contract that turns a mini app id into its launch data.
 */
package org.elvefen.mini_app.repository

import org.elvefen.mini_app.model.MiniAppResponse

interface MiniAppRepository {
    suspend fun launch(appId: String): MiniAppResponse
}
