/*
 * Forwards share-generation params to the repository and returns its possibly null response;
 * exceptions reach the caller.
 */
package org.elvefen.profile.viewmodel

import org.elvefen.request.models.GenerateShareParams
import org.elvefen.request.models.GenerateShareResponse

internal suspend fun ProfileViewModel.requestGenerateShare(
    params: GenerateShareParams
): GenerateShareResponse? = repository.generateShareId(params)
