/*
 * Fetches a fixed number of targeted ads from the social API, decodes the protobuf body and maps
 * it to an ad result.
 */
package org.elvefen.data.repository

import clientapi.posts.v1.TargetAdsResponse
import org.elvefen.data.mapper.toAdResult
import org.elvefen.domain.repository.AdRepository
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.clientapi.ClientApiResult
import org.elvefen.request.clientapi.decodeProto
import org.elvefen.request.clientapi.toException

class AdRepositoryImpl(private val api: SocialV2Api) : AdRepository {

  override suspend fun fetchAds(): AdRepository.AdResult {
    val req = api.getTargetAds(ADS_LIMIT)
    val call = req.decodeProto { TargetAdsResponse.ADAPTER.decode(it) }
    // Failures are not returned as a result value; the error result is turned into an exception,
    // so callers must catch it.
    return when (call) {
      is ClientApiResult.Success -> call.data.toAdResult()
      is ClientApiResult.Error -> throw call.toException()
    }
  }

  private companion object {
    /** Number of ads requested per fetch. */
    const val ADS_LIMIT = 5
  }
}
