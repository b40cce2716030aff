/*
 * Checks that the advertisement view model reloads the campaigns list on campaign payments, and
 * only while its observer coroutine runs. A fake repository counts fetches and answers each with
 * one campaign whose id is the fetch number, so the list shows which fetch produced it. Payments
 * reach the view model through a shared flow handed to its constructor. The test emits a Super
 * Like pack payment, then a campaign payment, then a campaign payment after the observer is
 * cancelled, and checks the fetch count after each.
 */
package org.elvefen.targeting

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.elvefen.payment.v2.domain.PaymentProduct
import org.elvefen.request.models.Audience
import org.elvefen.request.models.AudienceResponse
import org.elvefen.request.models.BudgetConfigsResponse
import org.elvefen.request.models.Campaigns
import org.elvefen.request.models.CampaignsResponse
import org.elvefen.request.models.CountriesList
import org.elvefen.request.models.CreateAudience
import org.elvefen.request.models.CreateCampaign
import org.elvefen.targeting.advertisement.viewModel.AdvertisementViewModel
import org.elvefen.targeting.data.SelectedAudience
import org.elvefen.targeting.data.SelectedBudget
import org.elvefen.targeting.data.TargetDetails
import org.elvefen.targeting.repository.TargetingRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The campaigns list reloads when a campaign payment completes, only while the screen observes. */
@RunWith(RobolectricTestRunner::class)
class AdvertisementViewModelTest {

  /**
   * Every method but fetchCampaigns throws, so the observed path may only fetch campaigns.
   */
  private class Campaigns10 : TargetingRepository {
    var fetches = 0
    override suspend fun fetchCampaigns(limit: Int, cursor: String?): CampaignsResponse {
      // The first call gives a campaign with id 1, the second id 2.
      fetches++
      return CampaignsResponse(listOf(Campaigns(id = fetches.toLong())))
    }
    override suspend fun fetchAudienceLocations(): CountriesList = error("unused")
    override suspend fun createAudience(params: CreateAudience) = error("unused")
    override suspend fun fetchCreatedAudiences(limit: Int, cursor: String?): AudienceResponse = error("unused")
    override suspend fun editAudience(params: Audience) = error("unused")
    override suspend fun deleteAudience(id: Int) = error("unused")
    override suspend fun fetchBudgetConfigs(): BudgetConfigsResponse = error("unused")
    override fun setBudget(params: SelectedBudget) = error("unused")
    override fun getSelectedBudget(): SelectedBudget = error("unused")
    override fun createCampaign(params: CreateCampaign) = error("unused")
    override fun setUrl(url: String) = error("unused")
    override fun getUrl(): String = error("unused")
    override suspend fun getOneAudience(id: Int): AudienceResponse = error("unused")
    override suspend fun checkAudiences(): Boolean = error("unused")
    override fun saveSelectedAudience(params: SelectedAudience) = error("unused")
    override fun getSelectedAudience(): SelectedAudience = error("unused")
    override fun saveTargetingDetails(params: TargetDetails) = error("unused")
    override fun getTargetingDetails(): TargetDetails = error("unused")
  }

  @Test
  fun campaignPaymentRefreshesTheListWhileVisible() {
    val repository = Campaigns10()
    // The extra buffer lets tryEmit succeed without suspending while a collector is still catching
    // up. With no collector at all, the value is dropped.
    val payments = MutableSharedFlow<PaymentProduct>(extraBufferCapacity = 4)
    // Unconfined runs the fetches in place, so each one finishes within the looper idle that
    // follows.
    val viewModel = AdvertisementViewModel(repository, Dispatchers.Unconfined, payments)
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Starting the observer performs one fetch, hence the count of 1 below.
    val visible = CoroutineScope(Dispatchers.Main).launch { viewModel.observePaymentsWhileVisible() }
    idle()
    assertEquals(1, repository.fetches)

    payments.tryEmit(PaymentProduct.superLikePack("pack"))
    idle()
    // A Super Like pack payment is ignored, so there is still one fetch.
    assertEquals(1, repository.fetches)

    payments.tryEmit(PaymentProduct.campaign("7"))
    idle()
    assertEquals(2, repository.fetches)
    // Only the latest response is kept, so the list holds the campaign from fetch 2.
    assertEquals(listOf(2L), viewModel.campaigns.value?.campaigns?.map { it.id })

    // Once cancelled, nothing collects, so the later campaign payment causes no fetch and the
    // count stays at 2.
    visible.cancel()
    idle()
    payments.tryEmit(PaymentProduct.campaign("8"))
    idle()
    assertEquals(2, repository.fetches)
  }
}
