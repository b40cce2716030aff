package org.thoughtcrime.securesms.devicetransfer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What one device sends the other: the app's version code, the number and size of the files, then
 * each file of the app's databases folder (name, length, bytes).
 */
public final class DeviceTransferFormat {

  private DeviceTransferFormat() {}

  public static long versionCode(@NonNull Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** The database files to send (the databases folder's plain files). */
  public static @NonNull List<File> databaseFiles(@NonNull Context context) {
    List<File> files = new ArrayList<>();
    for (String name : context.databaseList()) {
      File file = context.getDatabasePath(name);
      if (file.isFile()) files.add(file);
    }
    return files;
  }

  /** Copies the next {@code length} bytes of {@code in} (file {@code name}) to {@code out}. */
  public static void copy(@NonNull InputStream in, @NonNull OutputStream out, long length, @NonNull String name) throws IOException {
    byte[] buffer = new byte[8192];
    while (length > 0) {
      int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
      if (read < 0) throw new IOException("Stream ended inside " + name);
      out.write(buffer, 0, read);
      length -= read;
    }
  }
}
