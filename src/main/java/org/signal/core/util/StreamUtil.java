package org.signal.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers (stands in for the missing host library class). */
public final class StreamUtil {

  private StreamUtil() {}

  /** Copies everything, then closes both streams; returns the number of bytes copied. */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[64 * 1024];
      long   total  = 0;
      int    read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        total += read;
      }
      out.flush();
      return total;
    } finally {
      in.close();
      out.close();
    }
  }
}
