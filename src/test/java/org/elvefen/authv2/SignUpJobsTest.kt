/*
 * Runs sign-up through AuthV2Activity and its coordinator against the backend stub and the Play
 * billing double. Each test opens the screens, passes welcome and denied permissions, types a US
 * number and asks for a code from a provider; it then pays for premium, meets the blocked screen
 * or restores a backup. The backup tests build their files here: frames written with
 * DataOutputStream, each encrypted with AES-CTR under its own counter IV and signed with
 * BackupFrames.hmac. A local file's keys come from a passphrase, a cloud file's from the account's
 * cloud backup key.
 */
package org.elvefen.authv2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import backend.stub.cloudBackups
import backend.stub.payments
import backend.stub.preAuthPremium
import billing.stub.PlayBilling
import clientapi.subscriptions.v1.SubscriptionType
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.elvefen.StubJobs
import org.elvefen.authv2.domain.AuthDestination
import org.elvefen.authv2.domain.AuthV2Intent
import org.elvefen.authv2.ui.AuthCoordinatorViewModel
import org.elvefen.authv2.ui.AuthV2Activity
import org.elvefen.testing.AppOnStub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.thoughtcrime.securesms.R
import org.thoughtcrime.securesms.Screen
import org.thoughtcrime.securesms.backup.BackupFrames
import org.thoughtcrime.securesms.database.RecipientTable
import org.thoughtcrime.securesms.database.SignalDatabase
import org.thoughtcrime.securesms.util.TextSecurePreferences

/** A5, A8 and A9 from the sign-up screens (AuthV2Activity and its coordinator) against the backend and Play stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SignUpJobsTest {
  companion object {
    @JvmStatic @BeforeClass fun start() = StubJobs.start()
    /**
     * The stub, started once for the class, is closed after the last test; each test uses its own
     * phone number.
     */
    @JvmStatic @AfterClass fun stop() = StubJobs.stub.close()
  }

  private val app = RuntimeEnvironment.getApplication()
  private lateinit var auth: AuthV2Activity
  /**
   * Looked up on every use, so it always gives the coordinator of the current auth activity, which
   * openSignUp replaces.
   */
  private val vm get() = ViewModelProvider(auth)[AuthCoordinatorViewModel::class.java]

  /**
   * Waits up to 20 seconds for destination; on failure the message carries the current destination
   * and the screen texts, and on success the screen is settled.
   */
  private fun until(destination: AuthDestination) = assertTrue("${vm.state.value.destination}: ${Screen.texts()}",
    Screen.until(20_000) { vm.state.value.destination == destination }).also { Screen.settle() }

  /** Robolectric's credential service never answers; without it Credential Manager answers at once (no passkey). */
  @Before
  fun noCredentialService() = ShadowServiceManager.setServiceAvailability("credential", false)

  /** Welcome, permissions (denied), then the national [number] of the preset country (US). */
  private fun openSignUp(number: String) {
    // Each call shows a new activity and stores it in auth.
    auth = AppOnStub.show(AuthV2Activity::class.java, AuthV2Activity.newIntent(app))
    Screen.tap("Continue")
    Screen.tap("Continue")
    shadowOf(auth).lastRequestedPermission?.let {
      // Each asked permission is answered with -1, PackageManager.PERMISSION_DENIED; nothing
      // happens if none was asked.
      auth.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { -1 })
    }
    Screen.settle()
    Screen.type(number)
  }

  /** The code by [provider] (the number confirmed with the dialog's yes), as the stand-in sent it. */
  private fun askForCode(provider: String) {
    Screen.tap("Continue with code")
    Screen.tap(provider)
    Screen.tap("\u05db\u05df")
  }

  private fun enterCode(phone: String) {
    until(AuthDestination.OTP)
    // The !! fails the test when the stub sent no code for this number.
    vm.onIntent(AuthV2Intent.ChangeOtpCode(StubJobs.stub.lastOtp(phone)!!))
    vm.onIntent(AuthV2Intent.SubmitOtp)
    // A correct code leads to choosing a backup source, which every caller of this helper expects
    // next.
    until(AuthDestination.BACKUP_SOURCE)
  }

  @Test
  fun A5_a_provider_that_needs_premium_is_paid_through_google_play_before_sign_up() {
    // The handle is kept so the test can turn payment on later.
    val play = PlayBilling.install()
    val phone = "+12015550147"
    openSignUp("2015550147")
    askForCode("WhatsApp")
    assertTrue(Screen.texts().toString(), Screen.shows(app.getString(R.string.auth_v2_premium_subtitle, "WhatsApp")))
    // Play answers unpaid: its sheet closes without a payment, and no code goes out.
    Screen.tap(app.getString(R.string.auth_v2_premium_buy))
    Screen.settle(3000)
    // An unpaid purchase leaves no premium and sends no code.
    assertNull(StubJobs.stub.preAuthPremium.activeUntil(phone))
    assertNull(StubJobs.stub.lastOtp(phone))
    assertEquals(AuthDestination.PHONE, vm.state.value.destination)

    // From here Play reports a payment, so the second attempt goes on to the code.
    play.paid = true
    askForCode("WhatsApp")
    Screen.tap(app.getString(R.string.auth_v2_premium_buy))
    enterCode(phone)
    val user = StubJobs.stub.users.values.single { it.phone == phone }
    // single fails unless exactly one stub user has this number.
    assertTrue(StubJobs.stub.payments.memberships[user.id]!!.containsKey(SubscriptionType.SUBSCRIPTION_TYPE_PREMIUM))
  }

  @Test
  fun A8_a_number_an_operator_blocked_gets_the_blocked_screen_with_the_reason_and_time_left() {
    // The block ends 25 hours and a minute from now, so more than 25 hours remain while the test
    // runs; the remaining-time text is expected as formatted with 1 and 2.
    StubJobs.stub.authV2.block("+12015550150", "Spam", "<p>Sent spam</p>", System.currentTimeMillis() + 25 * 3_600_000L + 60_000L)
    openSignUp("2015550150")
    askForCode("Telegram")
    until(AuthDestination.ACCOUNT_BLOCKED)
    assertTrue(Screen.texts().toString(), Screen.shows("Spam") && Screen.shows(app.getString(R.string.auth_v2_account_blocked_remaining, 1, 2)))
    // A blocked number gets no code.
    assertNull(StubJobs.stub.lastOtp("+12015550150"))
  }

  @Test
  fun A9_a_backup_file_is_restored_with_its_passphrase_and_a_wrong_one_is_refused() {
    val phone = "+12015550148"
    openSignUp("2015550148")
    askForCode("Telegram")
    enterCode(phone)
    val passphrase = "123451234512345123451234512345"
    val salt = ByteArray(32).also(SecureRandom()::nextBytes)
    // PBKDF2 with HMAC-SHA256, 100000 rounds and a 512-bit result gives 64 bytes: the first 32 are
    // the AES key, the last 32 the MAC key.
    val keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(passphrase.toCharArray(), salt, 100_000, 512)).encoded
    // The file holds the database version, the recipient table and one recipient, +12025550100.
    val file = File(app.cacheDir, "chats.backup").apply { writeBytes(backup(salt, keys.copyOf(32), keys.copyOfRange(32, 64), recipientFrames("+12025550100"))) }

    Screen.tap(app.getString(R.string.auth_v2_backup_source_local))
    // Takes started activities one by one until the document picker; if none is, the sequence ends
    // at null and first throws.
    val picker = generateSequence { shadowOf(auth).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
    // Hands the file's URI back as the picker's result through the activity result registry.
    auth.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    until(AuthDestination.BACKUP_DETAILS)
    Screen.tap(app.getString(R.string.auth_v2_backup_restore))
    // A wrong passphrase of the same length.
    Screen.type("543215432154321543215432154321")
    Screen.tap(app.getString(R.string.auth_v2_continue))
    assertTrue(Screen.texts().toString(), Screen.until { Screen.shows(app.getString(R.string.auth_v2_backup_error_passphrase)) })
    // A refused passphrase leaves the database without the recipient.
    assertFalse(SignalDatabase.recipients.getByE164("+12025550100").isPresent)

    // Goes back to try the restore again with the right passphrase.
    Screen.tap(app.getString(R.string.auth_v2_back))
    Screen.tap(app.getString(R.string.auth_v2_backup_restore))
    Screen.type(passphrase)
    Screen.tap(app.getString(R.string.auth_v2_continue))
    until(AuthDestination.BACKUP_COMPLETE)
    assertTrue(SignalDatabase.recipients.getByE164("+12025550100").isPresent)
    // The completion screen offers choosing a folder.
    assertTrue(Screen.shows(app.getString(R.string.RestoreBackupFragment__choose_folder)))
  }

  @Test
  fun A9_the_cloud_backup_of_the_account_is_restored() {
    val phone = "+12015550149"
    // first is the stub user; the token that createUser also returns is not needed here.
    val user = StubJobs.stub.createUser(phone).first
    // The stub's backup key is hex text; each pair of characters becomes one byte, so "0aff" gives
    // 0x0A and 0xFF.
    val key = StubJobs.stub.cloudBackups.of(user).key.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    // Cloud files need no passphrase: the cipher and MAC keys are hmac of the account key over the
    // file's random salt, with the one-byte inputs 1 and 2.
    fun encrypted(frames: List<ByteArray>) = ByteArray(32).also(SecureRandom()::nextBytes).let { salt ->
      backup(salt, BackupFrames.hmac(key, salt, byteArrayOf(1)), BackupFrames.hmac(key, salt, byteArrayOf(2)), frames)
    }
    // Cloud files add to the database the app made.
    StubJobs.stub.cloudBackups.add(user, encrypted(recipientFrames("+12025550101", create = false)))
    // The settings file carries one preference frame: the preferences file name, the key, a type
    // byte and the value true, which isScreenSecurityEnabled later reads back.
    StubJobs.stub.cloudBackups.add(user, encrypted(listOf(frame(BackupFrames.TYPE_PREFERENCE) {
      writeUTF(app.packageName + "_preferences"); writeUTF("pref_screen_security"); writeByte(5); writeBoolean(true)
    })), settings = true)

    openSignUp("2015550149")
    askForCode("Telegram")
    enterCode(phone)
    // Only waits for the cloud option; the result of the wait is not checked.
    Screen.until { Screen.shows(app.getString(R.string.auth_v2_backup_source_cloud)) }
    Screen.tap(app.getString(R.string.auth_v2_backup_source_cloud))
    Screen.tap(app.getString(R.string.auth_v2_backup_restore))
    until(AuthDestination.BACKUP_COMPLETE)
    // Restoring both cloud files adds the recipient to the existing database and turns screen
    // security on.
    assertTrue(SignalDatabase.recipients.getByE164("+12025550101").isPresent)
    assertTrue(TextSecurePreferences.isScreenSecurityEnabled(app))
  }

  /**
   * A frame is its type byte followed by whatever body writes.
   */
  private fun frame(type: Int, body: DataOutputStream.() -> Unit): ByteArray =
    ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(type); body() } }.toByteArray()

  /** The database version, the recipient table ([create]) and one recipient with the number [e164]. */
  private fun recipientFrames(e164: String, create: Boolean = true) = listOfNotNull(
    frame(BackupFrames.TYPE_VERSION) { writeInt(1) },
    frame(BackupFrames.TYPE_STATEMENT) { writeUTF(RecipientTable.CREATE_TABLE); writeInt(0) }.takeIf { create },
    frame(BackupFrames.TYPE_STATEMENT) {
      // The insert has one parameter: a count of 1, then a type byte and the UTF-8 bytes of the
      // number prefixed with their length.
      writeUTF("INSERT INTO ${RecipientTable.TABLE_NAME} (${RecipientTable.E164}) VALUES (?)"); writeInt(1)
      writeByte(3); e164.toByteArray().let { writeInt(it.size); write(it) }
    },
  )

  /** A backup file as BackupFrames reads it: header, then each frame and the end, encrypted and signed. */
  private fun backup(salt: ByteArray, cipherKey: ByteArray, macKey: ByteArray, frames: List<ByteArray>): ByteArray {
    // Random 16-byte IV; its last four bytes, read as a big-endian int, start the frame counter.
    val iv = ByteArray(16).also(SecureRandom()::nextBytes)
    var counter = ByteBuffer.wrap(iv).getInt(12)
    val out = ByteArrayOutputStream()
    DataOutputStream(out).apply {
      // The header (magic, salt, IV) is written unencrypted.
      write(BackupFrames.MAGIC); write(salt); write(iv)
      (frames + frame(BackupFrames.TYPE_END) {}).forEach { plain ->
        val frameIv = iv.copyOf().also { ByteBuffer.wrap(it).putInt(12, counter++) }
        // Each frame, the end frame included, is encrypted under the base IV with the counter put
        // at bytes 12 to 15 and then increased, so a counter starting at c gives c, c+1, c+2 for
        // the first three frames.
        val sealed = Cipher.getInstance("AES/CTR/NoPadding").run {
          init(Cipher.ENCRYPT_MODE, SecretKeySpec(cipherKey, "AES"), IvParameterSpec(frameIv)); doFinal(plain)
        }
        // The length prefix counts the ciphertext plus the MAC, and the MAC covers the frame's IV
        // and ciphertext.
        writeInt(sealed.size + BackupFrames.MAC_LENGTH); write(sealed); write(BackupFrames.hmac(macKey, frameIv, sealed))
      }
    }
    return out.toByteArray()
  }
}
