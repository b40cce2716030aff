package org.thoughtcrime.securesms.util;

/**
 * An image could not be decoded (unreadable or not an image).
 */
public class BitmapDecodingException extends Exception {

  public BitmapDecodingException(String message) {
    super(message);
  }

  public BitmapDecodingException(Throwable cause) {
    super(cause);
  }
}
