package org.thoughtcrime.securesms

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts the app the way Android would: the manifest's Application, then its launcher activity (or the
 * activity named by -Dstart.activity), prints what the screen shows and writes a screenshot to
 * target/screen.png. Run with the README's start command; surefire's includes leave it out of the tests.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
  companion object {
    // The backend stand-in, with the app pointed at it before the Application makes its Retrofit.
    @org.junit.BeforeClass @JvmStatic fun stub() = org.elvefen.StubJobs.start()
  }

  @Test
  fun start() {
    val backend = org.elvefen.StubJobs.stub
    val app = RuntimeEnvironment.getApplication()
    // The device's credential service (passkeys, Google accounts) and its screen lock; Play Billing (unpaid).
    credentials.stub.installCredentialProviderStandIn(app)
    billing.stub.PlayBilling.install()
    val named = System.getProperty("start.activity")?.takeIf { it.isNotBlank() }
    val intent = if (named != null) {
      Intent().setClassName(app, if (named.startsWith(".")) app.packageName + named else named)
    } else {
      app.packageManager.getLaunchIntentForPackage(app.packageName)
        ?: error("the manifest names no launcher activity")
    }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // Frames come only as the clock moves, so that an endless animation can't hold the start.
    ShadowChoreographer.setPaused(true)
    var activity: Activity = Robolectric.buildActivity(type, intent).setup().get()
    Screen.settle(1920)
    // An activity that starts another and finishes hands the screen on, as on a device.
    repeat(5) {
      val next = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity ?: return@repeat
      @Suppress("UNCHECKED_CAST")
      activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
      Screen.settle(1920)
    }
    // SocialAuthActivity's Google account chooser is Play services' (not here): its button is tapped and the chooser
    // answered with the Google account -Dstart.google names.
    if (activity is org.elvefen.auth.view.SocialAuthActivity) {
      val button = Screen.nodes().first { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) != null }
      button.config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!.invoke()
      Screen.settle()
      org.elvefen.testing.AppOnStub.chooseGoogleAccount(activity, System.getProperty("start.google") ?: "google-user")
      Screen.settle()
    }
    // -Dstart.phone=<national number>: signs in as a user would (the code from -Dstart.code or the stand-in).
    val phone = System.getProperty("start.phone")?.takeIf { it.isNotBlank() }
    if (phone != null && activity is org.elvefen.authv2.ui.AuthV2Activity) activity = signIn(activity, backend, phone)
    println("== screen: ${activity.javaClass.name}")
    val root = activity.window.decorView
    print(describe(root, ""))
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val out = File(System.getProperty("start.screenshot") ?: "target/screen.png")
    out.parentFile?.mkdirs()
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("== screenshot: ${out.absolutePath}")
    backend.close()
  }

  private fun signIn(auth: org.elvefen.authv2.ui.AuthV2Activity, backend: backend.stub.BackendStub, phone: String): Activity {
    val vm = androidx.lifecycle.ViewModelProvider(auth)[org.elvefen.authv2.ui.AuthCoordinatorViewModel::class.java]
    Screen.tap("Continue")
    Screen.tap("Continue")
    org.robolectric.Shadows.shadowOf(auth).lastRequestedPermission?.let {
      auth.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { -1 })
    }
    Screen.settle()
    // The automatic passkey offer finds no passkey on this device; then the number can be entered.
    Screen.until { !vm.state.value.shouldLaunchAutomaticPasskeyLogin && vm.state.value.passkeyStatus == org.elvefen.authv2.domain.AuthPasskeyStatus.IDLE }
    Screen.type(phone)
    Screen.tap("Continue with code")
    Screen.tap(System.getProperty("start.provider") ?: "Telegram")
    Screen.tap("\u05db\u05df")
    val code = System.getProperty("start.code") ?: vm.state.value.confirmedE164?.let(backend::lastOtp) ?: return auth.also { println("== no code was sent") }
    vm.onIntent(org.elvefen.authv2.domain.AuthV2Intent.ChangeOtpCode(code))
    vm.onIntent(org.elvefen.authv2.domain.AuthV2Intent.SubmitOtp)
    Screen.settle(5000)
    // No backup is restored (A9): skip, and confirm. The account is finished (A10); the passkey and
    // Google offers are declined; the profile gets a name (-Dstart.name) and the first preset picture (A13).
    fun step(label: String) = Screen.shows(label).also { if (it) Screen.tap(label) }
    if (step("Skip restore") && step("Skip restore")) Screen.until { !Screen.shows("Skip restore") }
    repeat(2) { Screen.until { Screen.shows("Not now") || Screen.shows("Done") }; step("Not now") }
    if (step("Choose photo")) {
      Screen.tapUnlabelled(0)
      Screen.type(System.getProperty("start.name") ?: "Ada")
      Screen.tap("Done")
      Screen.until { auth.isFinishing }
    }
    val s = vm.state.value
    println("== sign-in state: ${s.destination} otp ${s.otpEntry.status}, account ${s.accountFinalizationStatus}, profile ${s.profileFinalizationStatus}")
    val main = generateSequence { org.robolectric.Shadows.shadowOf(auth).nextStartedActivity }
      .firstOrNull { it.component?.className == MainActivity::class.java.name } ?: return auth
    return Robolectric.buildActivity(MainActivity::class.java, main).setup().get().also {
      Screen.settle(1920)
      it.findViewById<View>(R.id.main_tab_home).performClick()
      Screen.settle(1920)
    }
  }

  private fun describe(view: View, indent: String): String {
    if (view.visibility != View.VISIBLE) return ""
    val sb = StringBuilder(indent).append(view.javaClass.simpleName)
    if (view.id != View.NO_ID) runCatching { sb.append(" #").append(view.resources.getResourceEntryName(view.id)) }
    if (view is TextView && view.text.isNotEmpty()) sb.append(" \"").append(view.text).append('"')
    sb.append('\n')
    if (view is RootForTest) sb.append(describe(view.semanticsOwner.unmergedRootSemanticsNode, "$indent  "))
    if (view is ViewGroup) for (i in 0 until view.childCount) sb.append(describe(view.getChildAt(i), "$indent  "))
    return sb.toString()
  }

  private fun describe(node: SemanticsNode, indent: String): String {
    val sb = StringBuilder()
    val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
    val editable = node.config.getOrNull(SemanticsProperties.EditableText)?.text
    val desc = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
    val role = node.config.getOrNull(SemanticsProperties.Role)
    val line = listOfNotNull(role?.toString(), text?.let { "\"$it\"" }, editable?.let { "[$it]" }, desc?.let { "($it)" })
    val childIndent = if (line.isEmpty()) indent else "$indent  "
    if (line.isNotEmpty()) sb.append(indent).append(line.joinToString(" ")).append('\n')
    node.children.forEach { sb.append(describe(it, childIndent)) }
    return sb.toString()
  }
}
