package org.thoughtcrime.securesms.util;

import android.util.Base64;

import java.security.SecureRandom;

public final class Util {

  private Util() {}

  /** {@code size} random bytes, Base64-encoded without line breaks (a password or key). */
  public static String getSecret(int size) {
    byte[] secret = new byte[size];
    new SecureRandom().nextBytes(secret);
    return Base64.encodeToString(secret, Base64.NO_WRAP);
  }
}
