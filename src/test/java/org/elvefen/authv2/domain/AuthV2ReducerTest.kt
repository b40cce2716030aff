/*
 * Drives AuthV2Reducer.reduce directly with intents and checks the state it returns, with no
 * screens involved. Every test starts from the phone-screen state in phone, with a country
 * selected, and copies in what it needs. The cases cover how a typed number is cleaned and how it
 * clears an earlier confirmation. They also check that a second manual passkey-login intent
 * returns the unchanged state object, and that a local backup restore starts only once the
 * passphrase holds thirty digits.
 */
package org.elvefen.authv2.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of the sign-in flow that the screens rely on (jobs A2, A6, A9). */
class AuthV2ReducerTest {

  private val phone = AuthV2State(
    checkpoint = AuthCheckpoint.PERMISSIONS_REVIEWED,
    destination = AuthDestination.PHONE,
    country = CountrySelection(regionCode = "TM", callingCode = "993", displayName = "Turkmenistan"),
  )

  @Test
  fun typedNumberKeepsDigitsOnlyAndDropsAnEarlierConfirmation() {
    val confirmed = phone.copy(confirmedE164 = "+99361234567", isPhoneConfirmationVisible = true)

    // The input has 17 digits among spaces, dashes and a plus sign. Only digits are kept, and only
    // the first 14 of them, giving "61234567890123".
    val after = AuthV2Reducer.reduce(confirmed, AuthV2Intent.ChangeNationalNumber("+6 12-34 567 890 123 456"))

    assertEquals("61234567890123", after.nationalNumber)
    assertNull(after.confirmedE164)
    assertFalse(after.isPhoneConfirmationVisible)
  }

  @Test
  fun manualPasskeyLoginDoesNotStartTwice() {
    val supported = phone.copy(isPasskeySupported = true)

    val started = AuthV2Reducer.reduce(supported, AuthV2Intent.OpenPasskeyLogin)
    assertEquals(AuthPasskeyStatus.PREPARING, started.passkeyStatus)
    assertFalse(started.isPasskeyLoginAutomatic)

    // assertSame rather than assertEquals: while a login is PREPARING, the reducer hands back the
    // very same state object.
    assertSame(started, AuthV2Reducer.reduce(started, AuthV2Intent.OpenPasskeyLogin))
  }

  @Test
  fun localBackupNeedsThirtyDigitPassphraseBeforeRestoreStarts() {
    val dialog = phone.copy(
      destination = AuthDestination.BACKUP_DETAILS,
      selectedBackup = AuthBackupDescriptor(stableId = "local-1", source = AuthBackupSource.LOCAL, sizeBytes = 2048L),
      isBackupPassphraseVisible = true,
    )

    // Spaces are stripped as the passphrase is typed, leaving 10 digits.
    val short = AuthV2Reducer.reduce(dialog, AuthV2Intent.ChangeBackupPassphrase("12345 67890"))
    assertEquals("1234567890", short.backupPassphrase)
    // With fewer than 30 digits, confirming only flags the passphrase invalid, and the screen
    // stays on the backup details.
    val rejected = AuthV2Reducer.reduce(short, AuthV2Intent.ConfirmBackupPassphrase)
    assertTrue(rejected.backupPassphraseInvalid)
    assertEquals(AuthDestination.BACKUP_DETAILS, rejected.destination)

    // 32 digits are typed, and only the first 30 are kept.
    val full = AuthV2Reducer.reduce(rejected, AuthV2Intent.ChangeBackupPassphrase("12345 67890 12345 67890 12345 67890 99"))
    assertEquals(30, full.backupPassphrase.length)
    val restoring = AuthV2Reducer.reduce(full, AuthV2Intent.ConfirmBackupPassphrase)
    assertEquals(AuthDestination.BACKUP_PROGRESS, restoring.destination)
    assertEquals(AuthBackupRestorePhase.PREPARING, restoring.backupRestore.phase)
    // The restore's total comes from the selected backup's sizeBytes, and the passphrase is
    // cleared from state once the restore starts.
    assertEquals(2048L, restoring.backupRestore.totalBytes)
    assertEquals("", restoring.backupPassphrase)
  }
}
