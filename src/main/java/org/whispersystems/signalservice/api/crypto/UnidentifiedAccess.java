package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.zkgroup.profiles.ProfileKey;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Sealed-sender access. */
public final class UnidentifiedAccess {

  private UnidentifiedAccess() {}

  /**
   * The 16-byte unidentified access key of a profile key: the first 16 bytes of 16 zero bytes
   * encrypted with AES-GCM under the profile key and a zero nonce.
   */
  public static byte[] deriveAccessKeyFrom(ProfileKey profileKey) {
    try {
      byte[] nonce  = new byte[12];
      byte[] input  = new byte[16];
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(profileKey.serialize(), "AES"), new GCMParameterSpec(128, nonce));

      byte[] ciphertext = cipher.doFinal(input);
      return Arrays.copyOf(ciphertext, 16);
    } catch (GeneralSecurityException e) {
      throw new AssertionError(e);
    }
  }
}
