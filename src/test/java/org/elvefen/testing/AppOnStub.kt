package org.elvefen.testing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import backend.stub.BackendStub
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.thoughtcrime.securesms.keyvalue.SignalStore
import org.whispersystems.signalservice.api.push.ACI

/**
 * The backend stand-in for a test class's screens: [start] it in @BeforeClass, before any test's Application makes
 * the app's Retrofit (which reads the base URL then).
 */
object AppOnStub {
  lateinit var stub: BackendStub

  fun start() { stub = BackendStub().apply { pointAppAtThis() } }

  /** A fresh stub user, signed in in the app. */
  fun signIn(name: String): BackendStub.User {
    val (user, token) = stub.createUser("+9936${(1000000..9999999).random()}", name)
    SignalStore.account().aci = ACI(UUID.fromString(user.uuid))
    SignalStore.account().socialToken = token
    return user
  }

  fun user(name: String): BackendStub.User = stub.createUser("+9936${(1000000..9999999).random()}", name).first

  fun <T : Activity> show(activity: Class<T>, intent: Intent): T {
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(activity, intent).setup().get().also { settle() }
  }

  /** Two seconds of frames while the background calls return. */
  fun settle() = repeat(120) {
    ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    Thread.sleep(5)
  }

  fun <T : View> View.all(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
      ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())
}
