package org.thoughtcrime.securesms.registration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Reading the code out of the sign-in SMS (job A4, autofill). */
class SmsRetrieverReceiverTest {
  @Test
  fun readsSixDigitCodesInTheirUsualForms() {
    assertEquals("123456", SmsRetrieverReceiver.parseCode("Your code: 123456"))
    assertEquals("123456", SmsRetrieverReceiver.parseCode("Your code is 123-456. Don't share it. FA+9qCX9VSu"))
    assertNull(SmsRetrieverReceiver.parseCode("Code 12345 or 1234567 is not one"))
  }
}
