package org.elvefen

import android.os.Looper
import backend.stub.BackendStub
import org.elvefen.super_like.state.LoadingUiState
import org.elvefen.super_like.view_model.LoadableViewModel
import org.junit.Assert.fail
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.whispersystems.signalservice.api.push.ACI
import java.util.UUID

/**
 * For job tests through Koin against the backend stand-in: the stand-in must be pointed at before the
 * Application (which makes the app's Retrofit) of the first test, so a test class starts one in @BeforeClass.
 */
object StubJobs {
  lateinit var stub: BackendStub

  fun start() { stub = BackendStub().apply { pointAppAtThis() } }

  /** A new user of the stand-in, signed in to the app. */
  fun signIn(phone: String, name: String): BackendStub.User = stub.createUser(phone, name).let { (user, token) ->
    SignalStore.account().socialToken = token
    SignalStore.account().aci = ACI(UUID.fromString(user.uuid))
    SignalStore.account().e164 = user.phone
    user
  }

  /** [user] signed in again (a new session). */
  fun signIn(user: BackendStub.User) = signIn(user.phone, user.name)

  inline fun <reified T : Any> koin(vararg params: Any): T = GlobalContext.get().get(T::class, null) { parametersOf(*params) }

  /** Runs the main looper until [done] gives a value (background calls return meanwhile). */
  fun <T> await(tries: Int = 1000, done: () -> T?): T {
    repeat(tries) {
      shadowOf(Looper.getMainLooper()).idle()
      done()?.let { return it }
      Thread.sleep(10)
    }
    fail("timed out")
    throw AssertionError()
  }

  /** [await] until [done] holds. */
  fun until(done: () -> Boolean) { await { true.takeIf { done() } } }

  fun <T> LoadableViewModel<T>.content(): T = await {
    if (uiState.value is LoadingUiState.Error) fail("load failed")
    currentContent()
  }
}
