package org.elvefen.testing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import backend.stub.BackendStub
import org.elvefen.StubJobs
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer
import org.thoughtcrime.securesms.Screen

/** [StubJobs] for screens: users with fresh numbers, and activities shown with their background calls settled. */
object AppOnStub {
  val stub: BackendStub get() = StubJobs.stub

  fun start() = StubJobs.start()

  private fun phone() = "+9936${(1000000..9999999).random()}"

  /** A fresh stub user, signed in in the app. */
  fun signIn(name: String): BackendStub.User = StubJobs.signIn(phone(), name)

  fun user(name: String): BackendStub.User = stub.createUser(phone(), name).first

  fun <T : Activity> show(activity: Class<T>, intent: Intent): T {
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(activity, intent).setup().get().also { settle() }
  }

  /** Two seconds of frames while the background calls return. */
  fun settle() = Screen.settle(1920)

  fun <T : View> View.all(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
      ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())
}
