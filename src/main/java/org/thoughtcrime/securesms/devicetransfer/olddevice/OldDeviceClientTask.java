/*
 * Writes this device's database files to the new device in the form its server task reads: the
 * version code, the file count and total bytes, then each file's name, length and bytes. Network
 * requests are blocked through the shared OkHttp interceptor before any file is listed. A Status
 * event follows each file sent, and success() posts one more with done set. The counters are kept
 * in fields so that success() can report the numbers from the finished run.
 */
package org.thoughtcrime.securesms.devicetransfer.olddevice;

import android.content.Context;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.EventBus;
import org.signal.core.util.logging.Log;
import org.signal.devicetransfer.ClientTask;
import org.thoughtcrime.securesms.devicetransfer.DeviceTransferFormat;
import org.thoughtcrime.securesms.net.DeviceTransferBlockingInterceptor;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Sends this device's data to the new device, posting a {@link Status} as each file goes out. The
 * network stays blocked from the start so nothing changes behind the copy.
 */
public final class OldDeviceClientTask implements ClientTask {

  private static final String TAG = Log.tag(OldDeviceClientTask.class);

  private long messageCount;
  private long estimatedMessageCount;

  @Override
  public void run(@NonNull Context context, @NonNull OutputStream outputStream) throws IOException {
    // Called first, ahead of listing the files and measuring the lengths written into the headers.
    DeviceTransferBlockingInterceptor.getInstance().blockNetwork();

    List<File> files      = DeviceTransferFormat.databaseFiles(context);
    long       totalBytes = 0;
    // Sum of the lengths as they are now; the receiver uses it only for its percentage.
    for (File file : files) totalBytes += file.length();

    estimatedMessageCount = files.size();
    DataOutputStream out = new DataOutputStream(outputStream);
    out.writeLong(DeviceTransferFormat.versionCode(context));
    out.writeInt(files.size());
    out.writeLong(totalBytes);

    long   sentBytes = 0;
    for (File file : files) {
      // The length is read once and used for both the header and the copy, so exactly that many
      // bytes follow the header; if the file has become shorter, copy throws instead of sending a
      // short entry.
      long length = file.length();
      // writeUTF writes modified UTF-8 with a two-byte length prefix, which is what readUTF
      // expects on the receiving side.
      out.writeUTF(file.getName());
      out.writeLong(length);
      try (InputStream in = new FileInputStream(file)) {
        DeviceTransferFormat.copy(in, out, length, file.getName());
      }
      sentBytes += length;
      messageCount++;
      // For example, after 2 of 3 files, with 8 MB of 10 MB sent, this posts (2, 3, 80.0, false).
      EventBus.getDefault().post(new Status(messageCount, estimatedMessageCount, totalBytes > 0 ? sentBytes * 100.0 / totalBytes : 100.0, false));
    }
    // Pushes out anything the wrapped stream still holds before run returns.
    out.flush();
    Log.i(TAG, "Sent " + messageCount + " files, " + sentBytes + " bytes");
  }

  @Override
  public void success() {
    // Reports the counts left by the last run, now with done set.
    EventBus.getDefault().post(new Status(messageCount, estimatedMessageCount, 100.0, true));
  }

  public static final class Status {
    private final long    messageCount;
    private final long    estimatedMessageCount;
    private final double  completionPercentage;
    private final boolean done;

    public Status(long messageCount, long estimatedMessageCount, double completionPercentage, boolean done) {
      this.messageCount          = messageCount;
      this.estimatedMessageCount = estimatedMessageCount;
      this.completionPercentage  = completionPercentage;
      this.done                  = done;
    }

    public long getMessageCount() {
      return messageCount;
    }

    public long getEstimatedMessageCount() {
      return estimatedMessageCount;
    }

    public double getCompletionPercentage() {
      return completionPercentage;
    }

    public boolean isDone() {
      return done;
    }
  }
}
