/*
 * Unit-tests SuperLikeConverterViewModel with a hand-written SuperLikeRepository whose convert
 * records each amount and throws when `fail` is set. The view model is built from the `start`
 * balance, and its amount setter clamps input to the minimum, the balance and a 30-step grid.
 * convert() goes through ConvertSuperLikeUseCase to the repository, emits one ConverterEvent and
 * updates `uiState`. The event collector has to be running before convert() is called, and `fail`
 * has to be set before converting.
 */
package org.elvefen.super_like

import android.os.Looper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.elvefen.domain.repository.SuperLikeRepository
import org.elvefen.domain.usecase.super_like.ConvertSuperLikeUseCase
import org.elvefen.request.models.SuperLikeBalance
import org.elvefen.request.models.SuperLikeBalanceResponse
import org.elvefen.request.models.SuperLikeConvertRequest
import org.elvefen.request.models.SuperLikeConvertResponse
import org.elvefen.request.models.SuperLikeDonatorListResponse
import org.elvefen.request.models.SuperLikeGetPackagesResponse
import org.elvefen.request.models.SuperLikeSendRequest
import org.elvefen.request.models.SuperLikeSendResponse
import org.elvefen.super_like.converter.state.ConverterStep
import org.elvefen.super_like.converter.view_model.ConverterEvent
import org.elvefen.super_like.converter.view_model.SuperLikeConverterViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** R5: the converter's amount rules and what a convert leaves in the state. */
@RunWith(RobolectricTestRunner::class)
class SuperLikeConverterViewModelTest {
  /**
   * Earned 1000, minimum 50, step 30: the amount can run from 50 up to 990 on the grid.
   */
  private val start = SuperLikeBalance(spendableBalance = 10, earnedBalance = 1000, minEarnedBalance = 50, convertAmountStep = 30, exchangeRate = 0.5f)
  /**
   * The server's balance after converting 300: spendable 10 + 150 = 160, earned 1000 − 300 = 700.
   */
  private val after = start.copy(spendableBalance = 160, earnedBalance = 700)
  /**
   * Each amount sent to the server, in call order.
   */
  private val sent = mutableListOf<Int>()
  private var fail = false

  private val repository = object : SuperLikeRepository {
    // Records the amount before the possible throw, so a failed convert is still counted as sent.
    override suspend fun convertSuperLike(requestData: SuperLikeConvertRequest): SuperLikeConvertResponse {
      sent += requestData.amount
      if (fail) throw IllegalStateException("server")
      return SuperLikeConvertResponse(after, requestData.amount, 150, 0, 50)
    }
    // Only convertSuperLike is reached by these tests; every other call fails loudly.
    override suspend fun getPackages(postId: Long): SuperLikeGetPackagesResponse = error("unused")
    override suspend fun getTariffs(): SuperLikeGetPackagesResponse = error("unused")
    override suspend fun getDonators(postId: Long?): SuperLikeDonatorListResponse = error("unused")
    override suspend fun getBalance(): SuperLikeBalanceResponse = error("unused")
    override suspend fun sendSuperLike(requestData: SuperLikeSendRequest): SuperLikeSendResponse = error("unused")
  }

  private fun SuperLikeConverterViewModel.convertAndAwait(): ConverterEvent {
    var event: ConverterEvent? = null
    // The collector starts on Main.immediate before convert(), so it is already subscribed when
    // the single event is emitted.
    val collector = CoroutineScope(Dispatchers.Main.immediate).launch { event = events.first() }
    convert()
    // Runs queued main-looper work until the collector has stored an event.
    while (event == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    collector.cancel()
    return event!!
  }

  @Test
  fun amountsSnapToTheStepGridAndConvertSwapsInTheServerBalance() {
    val vm = SuperLikeConverterViewModel(start, ConvertSuperLikeUseCase(repository))
    assertEquals(90, vm.uiState.value.amount) // 100 suggested, floored to the 30-grid
    vm.setEarnedAmount(20)
    assertEquals(50, vm.uiState.value.amount) // below the minimum: pinned to it
    vm.setEarnedAmount(5000)
    // 1000 / 30 = 33 whole steps, and 33 × 30 = 990.
    assertEquals(990, vm.uiState.value.amount) // above the balance: the largest step held
    // 300 = 10 × 30 and lies between 50 and 990, so it is kept as entered.
    vm.setEarnedAmount(300)

    assertEquals(ConverterEvent.Converted(after), vm.convertAndAwait())
    assertEquals(listOf(300), sent)
    val state = vm.uiState.value
    assertEquals(after, state.balance)
    // After success the amount resets to 0 and the balance is replaced by the server's.
    assertEquals(0, state.amount)
    assertEquals(ConverterStep.Success(gained = 150), state.step)
  }

  @Test
  fun aFailedConvertKeepsTheAmountForARetry() {
    fail = true
    val vm = SuperLikeConverterViewModel(start, ConvertSuperLikeUseCase(repository))
    assertEquals(ConverterEvent.Error, vm.convertAndAwait())
    // On failure the suggested 90 stays, the balance is unchanged and `converting` is cleared, so
    // the user can retry.
    assertEquals(90, vm.uiState.value.amount)
    assertEquals(start, vm.uiState.value.balance)
    assertFalse(vm.uiState.value.converting)
  }
}
