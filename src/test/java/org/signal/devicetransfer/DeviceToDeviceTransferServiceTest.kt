/*
 * Starts the new-device transfer service with a NewDeviceServerTask and plays the old device over
 * a loopback socket. It checks each TransferStatus mode the service posts and the task's end
 * states. EventBus delivers both kinds of event to `subscriber`, which fills two blocking queues
 * that the test polls with a 10-second timeout. `connectAsOldDevice` performs the nonce exchange
 * and two-sided code confirmation that each test needs before it writes the transfer stream.
 */
package org.signal.devicetransfer

import android.Manifest
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.devicetransfer.DeviceTransferFormat
import org.thoughtcrime.securesms.devicetransfer.newdevice.NewDeviceServerTask

/**
 * The new device's side of a transfer, with this test as the old device on the other end of the
 * loopback link: the modes it passes, the shared code, and what the restore does with the data.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceToDeviceTransferServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * EventBus fills this queue from its posting thread while the test thread drains it, so it must
   * be a thread-safe queue.
   */
  private val modes = LinkedBlockingQueue<TransferStatus>()
  private val results = LinkedBlockingQueue<NewDeviceServerTask.Status.State>()

  private val subscriber = object {
    @Subscribe fun onStatus(status: TransferStatus) { modes.add(status) }
    @Subscribe fun onServer(status: NewDeviceServerTask.Status) {
      // IN_PROGRESS updates are skipped, so `results` holds only end states such as FINALIZING,
      // SUCCESS or a failure, in arrival order.
      if (status.state != NewDeviceServerTask.Status.State.IN_PROGRESS) results.add(status.state)
    }
  }

  @Before fun setUp() {
    // The Wi-Fi Direct feature and the nearby-devices permission are set on the Robolectric
    // shadows before any service start.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
    shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
    EventBus.getDefault().register(subscriber)
  }

  @After fun tearDown() {
    DeviceToDeviceTransferService.stop(app)
    EventBus.getDefault().unregister(subscriber)
    // Removes every sticky event, so nothing from this test reaches a later test's subscriber when
    // it registers.
    EventBus.getDefault().removeAllStickyEvents()
  }

  /**
   * `requireNotNull` turns a 10-second timeout into a test failure instead of a null mode.
   */
  private fun nextMode(): TransferStatus = requireNotNull(modes.poll(10, TimeUnit.SECONDS))

  private fun connectAsOldDevice(): Pair<DataInputStream, DataOutputStream> {
    DeviceToDeviceTransferService.startServer(app, NewDeviceServerTask(), DeviceToDeviceTransferService.TransferNotificationData(1, "transfer", R.drawable.ic_signal_backup), null)
    assertEquals(TransferStatus.TransferMode.STARTING_UP, nextMode().transferMode)
    assertEquals(TransferStatus.TransferMode.DISCOVERY, nextMode().transferMode)
    // Waits in 20 ms steps, with no timeout, until `loopbackServerPort` is positive.
    while (DeviceToDeviceTransferService.loopbackServerPort <= 0) Thread.sleep(20)
    val socket = Socket(InetAddress.getLoopbackAddress(), DeviceToDeviceTransferService.loopbackServerPort)
    val input = DataInputStream(socket.getInputStream())
    val output = DataOutputStream(socket.getOutputStream())
    assertEquals(TransferStatus.TransferMode.NETWORK_CONNECTED, nextMode().transferMode)

    // The old device writes its 16-byte nonce (bytes 0 to 15) and then reads the server's 16
    // bytes. The expected code takes the server's nonce first and this side's second.
    val ownNonce = ByteArray(16) { it.toByte() }
    output.write(ownNonce)
    val serverNonce = ByteArray(16).also(input::readFully)
    val verification = nextMode()
    assertEquals(TransferStatus.TransferMode.VERIFICATION_REQUIRED, verification.transferMode)
    assertEquals(DeviceToDeviceTransferService.authenticationCode(serverNonce, ownNonce), verification.authenticationCode)

    // Both sides must confirm: the new device through `setAuthenticationCodeVerified` and the old
    // device by writing true. The server answers true before SERVICE_CONNECTED is posted.
    DeviceToDeviceTransferService.setAuthenticationCodeVerified(app, true)
    output.writeBoolean(true)
    assertTrue(input.readBoolean())
    assertEquals(TransferStatus.TransferMode.SERVICE_CONNECTED, nextMode().transferMode)
    return input to output
  }

  @Test fun receivesTheOldDevicesDatabaseFiles() {
    val (_, out) = connectAsOldDevice()
    val bytes = "transferred".toByteArray()
    // The stream written here is this app's version code, a file count of 1, a long equal to the
    // byte count, then the file name, its length and its bytes.
    out.writeLong(DeviceTransferFormat.versionCode(app))
    out.writeInt(1)
    out.writeLong(bytes.size.toLong())
    out.writeUTF("social.db")
    out.writeLong(bytes.size.toLong())
    out.write(bytes)
    out.flush()

    assertEquals(NewDeviceServerTask.Status.State.FINALIZING, results.poll(10, TimeUnit.SECONDS))
    assertEquals(NewDeviceServerTask.Status.State.SUCCESS, results.poll(10, TimeUnit.SECONDS))
    // The transferred bytes are expected at the app's database path for `social.db`.
    assertEquals("transferred", app.getDatabasePath("social.db").readText())
  }

  @Test fun refusesDataFromANewerAppVersion() {
    val (_, out) = connectAsOldDevice()
    // Only the version code is sent; one above this app's own must end with
    // FAILURE_VERSION_DOWNGRADE.
    out.writeLong(DeviceTransferFormat.versionCode(app) + 1)
    out.flush()
    assertEquals(NewDeviceServerTask.Status.State.FAILURE_VERSION_DOWNGRADE, results.poll(10, TimeUnit.SECONDS))
  }
}
