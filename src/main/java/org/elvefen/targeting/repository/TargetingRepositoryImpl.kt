/*
 * Wraps SocialV2Api calls for audiences, locations, budget configs and campaigns, and keeps four
 * in-memory selections in MutableStateFlows. Every network method runs the API call through
 * executeAndWrap, then returns the Success data or rethrows the Error's exception, so callers
 * handle failures with try/catch. The selection setters and getters share no state with the
 * network calls; each getter reads the flow's current value, which is a zeroed or empty default
 * until its setter runs. Nothing is persisted, so selections last only as long as this instance.
 */
package org.elvefen.targeting.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.elvefen.request.ApiResult
import org.elvefen.request.api.SocialV2Api
import org.elvefen.request.executeAndWrap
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

class TargetingRepositoryImpl

    (private val api: SocialV2Api) : TargetingRepository {

    // Current URL, starting empty and replaced whole by setUrl.
    private var _url: MutableStateFlow<String> = MutableStateFlow("")
    private val urlFlow: StateFlow<String> = _url

    // Starts at zero money and days with empty strings, which getSelectedBudget returns until
    // setBudget runs.
    private var _targetBudget: MutableStateFlow<SelectedBudget> = MutableStateFlow(
        SelectedBudget(0f, 0f, "", "")
    )

    // The only flow exposed publicly, so holders of the concrete class can collect budget changes;
    // the interface offers just the current value.
    val targetBudget: StateFlow<SelectedBudget> = _targetBudget

    // Placeholder returned by getSelectedAudience until saveSelectedAudience runs.
    private var _selectedAudience: MutableStateFlow<SelectedAudience> = MutableStateFlow(
        SelectedAudience(0, "")
    )
    private val selectedAudienceFlow: StateFlow<SelectedAudience> = _selectedAudience

    // Defaults use 0 for type and postId rather than null.
    private val _targetDetails: MutableStateFlow<TargetDetails> = MutableStateFlow(
        TargetDetails(0, 0, "", "")
    )
    private val targetDetailsFlow: StateFlow<TargetDetails> = _targetDetails


    override fun saveTargetingDetails(params: TargetDetails) {
        // The caller's instance itself is stored, so later edits to its var fields change what
        // getTargetingDetails returns without a new emission.
        _targetDetails.value = params
    }

    override fun getTargetingDetails(): TargetDetails {
        return targetDetailsFlow.value
    }

    override fun saveSelectedAudience(params: SelectedAudience) {
        _selectedAudience.value = params

    }

    override fun getSelectedAudience(): SelectedAudience {
        return selectedAudienceFlow.value
    }

    override suspend fun fetchAudienceLocations(): CountriesList {


        // Success yields the countries list; Error rethrows its exception, so failures reach the
        // caller as exceptions, not as a result value.
        return when (val result = api.fetchAudienceLocations().executeAndWrap()) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> throw result.e
        }
    }

    override suspend fun createAudience(params: CreateAudience) {

        val response = api.createAudience(params = params).executeAndWrap()

        // The success data is evaluated and discarded; only the error branch has an effect.
        when (response) {
            is ApiResult.Success -> response.data
            is ApiResult.Error -> throw response.e
        }
    }

    override suspend fun fetchCreatedAudiences(
        limit: Int,
        cursor: String?
    ): AudienceResponse {

        // limit and cursor are forwarded unchanged, and a null cursor stays null.
        return when (val result = api.fetchCreatedAudiences(
            limit = limit, cursor = cursor
        ).executeAndWrap()) {
            is ApiResult.Success -> {
                result.data
            }

            is ApiResult.Error -> throw result.e
        }

    }

    override suspend fun editAudience(params: Audience) {
        val response = api.editAudience(
            params = params
        ).executeAndWrap()

        // As with createAudience, nothing is returned on success and the error's exception is
        // rethrown.
        when (response) {
            is ApiResult.Success -> response.data
            is ApiResult.Error -> throw response.e
        }
    }

    override suspend fun deleteAudience(id: Int) {
        // id is passed straight to the API with no local check.
        val response = api.deleteAudience(id).executeAndWrap()

        when (response) {
            is ApiResult.Success -> response.data
            is ApiResult.Error -> throw response.e
        }
    }

    override suspend fun fetchBudgetConfigs(): BudgetConfigsResponse {
        return when (val result = api.fetchBudgetConfigs().executeAndWrap()) {
            is ApiResult.Success -> {
                result.data
            }

            is ApiResult.Error -> throw result.e
        }

    }

    override fun setBudget(params: SelectedBudget) {
        // If the new budget equals the current one field by field, StateFlow keeps the old
        // instance and collectors of targetBudget see no new emission.
        _targetBudget.value = params
    }

    override fun getSelectedBudget(): SelectedBudget {
        return targetBudget.value
    }

    override fun createCampaign(params: CreateCampaign) {


        val response = api.createCampaign(
            params = params
        ).executeAndWrap()

        // An empty success branch means a normal return is the only sign the campaign was created.
        when (response) {
            is ApiResult.Success -> {

            }

            is ApiResult.Error -> throw response.e
        }
    }

    override fun setUrl(url: String) {
        // No check is made on the string before it is stored.
        _url.value = url
    }

    override fun getUrl(): String {
        return urlFlow.value
    }

    override suspend fun getOneAudience(id: Int): AudienceResponse {
        return when (val result = api.getOneAudience(
            id = id
        ).executeAndWrap()) {
            is ApiResult.Success -> {
                result.data
            }

            is ApiResult.Error -> {
                throw result.e
            }
        }

    }

    override suspend fun checkAudiences(): Boolean {
        // The API's Boolean is returned as is; an error throws rather than returning false.
        return when (val result = api.checkAudiences().executeAndWrap()) {
            is ApiResult.Success -> {
                result.data
            }

            is ApiResult.Error -> {
                throw result.e
            }
        }
    }

    override suspend fun fetchCampaigns(limit: Int, cursor: String?): CampaignsResponse {
        // Returns the campaigns page for the given limit and cursor, or rethrows the API error.
        return when (val result = api.fetchCampaigns(
            limit, cursor
        ).executeAndWrap()) {
            is ApiResult.Success -> {
                result.data

            }

            is ApiResult.Error -> {
                throw result.e
            }
        }

    }


}
