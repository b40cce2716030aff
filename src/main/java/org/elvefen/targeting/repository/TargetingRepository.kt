/*
 * Declares the targeting operations: suspend calls that fetch, create, edit and delete audiences
 * and fetch locations, budget configs and campaigns, plus non-suspending setter and getter pairs
 * that hold the current budget, audience, URL and targeting details. Each getter returns whatever
 * its matching setter last stored.
 */
package org.elvefen.targeting.repository

import org.elvefen.request.models.Audience
import org.elvefen.request.models.AudienceResponse
import org.elvefen.request.models.BudgetConfigsResponse
import org.elvefen.request.models.CampaignsResponse
import org.elvefen.request.models.CountriesList
import org.elvefen.request.models.CreateAudience
import org.elvefen.request.models.CreateCampaign
import org.elvefen.targeting.data.SelectedAudience
import org.elvefen.targeting.data.SelectedBudget
import org.elvefen.targeting.data.TargetDetails

interface TargetingRepository {
    suspend fun fetchAudienceLocations(): CountriesList
    suspend fun createAudience(params: CreateAudience)
    /**
     * cursor defaults to null, so callers may omit it when asking for a page of audiences.
     */
    suspend fun fetchCreatedAudiences(
        limit: Int,
        cursor: String? = null
    ): AudienceResponse
    suspend fun editAudience(params:Audience)
    suspend fun deleteAudience(id:Int)
    suspend fun fetchBudgetConfigs(): BudgetConfigsResponse
    fun setBudget(params: SelectedBudget)
    fun getSelectedBudget(): SelectedBudget
    /**
     * Unlike the other API-backed members, createCampaign is declared without suspend and returns
     * nothing, so success is signalled only by not throwing.
     */
    fun createCampaign(params: CreateCampaign)
    fun setUrl(url:String)
    fun getUrl():String
    suspend fun getOneAudience(id:Int):AudienceResponse
    suspend fun checkAudiences():Boolean
    fun saveSelectedAudience(params: SelectedAudience)
    fun getSelectedAudience():SelectedAudience
    /**
     * Here cursor has no default, so callers must pass null explicitly.
     */
    suspend fun fetchCampaigns(limit: Int, cursor: String?):CampaignsResponse
    fun saveTargetingDetails(params: TargetDetails)
    fun getTargetingDetails(): TargetDetails
}
