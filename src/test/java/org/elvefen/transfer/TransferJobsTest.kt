/*
 * Drives the device transfer view model through its permission request, environment checks and
 * progress events. It also opens the old device's transfer screen the way a user reaches it from
 * settings. The new device test sets the shadowed permission, Wi-Fi Direct feature and Wi-Fi state
 * before reporting the grant. It then posts the transfer engine's status events on the default
 * EventBus. Each test reads the device transfer flag from the default shared preferences to see
 * whether a completed transfer was recorded.
 */
package org.elvefen.transfer

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.elvefen.StubJobs.await
import org.elvefen.testing.AppOnStub
import org.elvefen.transfer.domain.TransferPermission
import org.elvefen.transfer.domain.TransferRole
import org.elvefen.transfer.domain.TransferStage
import org.elvefen.transfer.domain.TransferUnavailableReason
import org.elvefen.transfer.ui.TransferAction
import org.elvefen.transfer.ui.TransferEffect
import org.elvefen.transfer.ui.TransferV2Activity
import org.elvefen.transfer.ui.TransferV2ViewModel
import org.greenrobot.eventbus.EventBus
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.devicetransfer.newdevice.NewDeviceServerTask

/**
 * Jobs D1–D2: the transfer screen's view model through the environment checks and the transfer engine's events; the
 * old device's screen opened from the main screen's settings.
 */
@RunWith(RobolectricTestRunner::class)
class TransferJobsTest {
  companion object {
    @BeforeClass @JvmStatic fun start() = AppOnStub.start()
    @AfterClass @JvmStatic fun stop() = AppOnStub.stub.close()
  }

  private val app = RuntimeEnvironment.getApplication()
  /**
   * Reads the file named after the package plus "_preferences", in private mode. The flag is false
   * when it was never written.
   */
  private fun deviceTransfer() = app.getSharedPreferences(app.packageName + "_preferences", 0).getBoolean("pref_device_transfer", false)

  @Test
  fun D1_new_device_asks_permission_then_receives_and_records_the_transfer() {
    val vm = TransferV2ViewModel(app, TransferRole.NEW_DEVICE)
    // Starting without the permission yields a request for it as the view model's next effect.
    vm.onAction(TransferAction.Start)
    assertEquals(TransferEffect.RequestPermission(TransferPermission.NEARBY_WIFI_DEVICES), runBlocking { vm.effects.first() })
    // Declared, as a phone refuses an undeclared permission without asking.
    assertTrue(Manifest.permission.NEARBY_WIFI_DEVICES in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)

    // The environment is set up before the grant is reported. D2 shows that without Wi-Fi Direct
    // the stage becomes Unavailable instead.
    shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
    app.getSystemService(WifiManager::class.java).isWifiEnabled = true
    vm.onPermissionResult(true)
    // Preparing is set at once. Searching follows asynchronously, hence the await.
    assertEquals(TransferStage.Preparing, vm.state.value.stage)
    // The engine (its loopback stand-in) starts and waits for the old device.
    await { vm.state.value.stage.takeIf { it == TransferStage.Searching } }

    // An in-progress status of 5 of 10 items at 50 percent moves the stage to Transferring with 5
    // completed items.
    EventBus.getDefault().post(NewDeviceServerTask.Status(5, 10, 50.0, NewDeviceServerTask.Status.State.IN_PROGRESS))
    await { (vm.state.value.stage as? TransferStage.Transferring)?.takeIf { it.progress.completedItems == 5L } }
    // The success event completes the stage. The primary action then finishes with success and
    // records the transfer flag.
    EventBus.getDefault().post(NewDeviceServerTask.Status(10, 10, 100.0, NewDeviceServerTask.Status.State.SUCCESS))
    await { vm.state.value.stage.takeIf { it == TransferStage.Completed } }
    vm.onAction(TransferAction.PrimaryAction)
    assertEquals(TransferEffect.Finish(success = true), runBlocking { vm.effects.first() })
    assertTrue(deviceTransfer())
  }

  @Test
  fun D2_old_device_without_wifi_direct_is_told_unavailable_and_leaves() {
    // Wi-Fi Direct is reported absent before the screen opens, so its view model starts in
    // Unavailable.
    shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, false)
    AppOnStub.signIn("Me")
    val screen = AppOnStub.show(TransferV2Activity::class.java,
      shadowOf(AppOnStub.settingsEntry(R.string.AppSettingsFragment__transfer_account)).nextStartedActivity)
    // A provider scoped to the screen returns the screen's own view model instance.
    val vm = ViewModelProvider(screen)[TransferV2ViewModel::class.java]
    assertEquals(TransferRole.OLD_DEVICE, vm.state.value.role)
    assertEquals(TransferStage.Unavailable(TransferUnavailableReason.WIFI_DIRECT_NOT_SUPPORTED), vm.state.value.stage)
    // On Unavailable, the primary action closes the screen as cancelled and records no transfer.
    vm.onAction(TransferAction.PrimaryAction)
    AppOnStub.settle()
    assertTrue(screen.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    assertFalse(deviceTransfer())
  }
}
