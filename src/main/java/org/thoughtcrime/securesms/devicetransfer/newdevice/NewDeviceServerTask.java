/*
 * Restores this device's database files from the stream that the old device's client task writes.
 * The stream holds the sender's version code, the file count and total byte count, then each
 * file's name, length and bytes, in DataInputStream's big-endian form. Each file is first written
 * beside its target under a ".transfer" suffix, and files are moved into place only after the last
 * one has arrived, so a stream that breaks mid-transfer leaves the existing databases untouched.
 * Progress and the outcome are posted as Status events on the default EventBus.
 */
package org.thoughtcrime.securesms.devicetransfer.newdevice;

import android.content.Context;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.EventBus;
import org.signal.core.util.logging.Log;
import org.signal.devicetransfer.ServerTask;
import org.thoughtcrime.securesms.devicetransfer.DeviceTransferFormat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the old device's data: each database file goes to a temporary file first, and only once
 * all have arrived (FINALIZING) do they replace this device's files. Posts a {@link Status} on the
 * default EventBus as it goes.
 */
public final class NewDeviceServerTask implements ServerTask {

  private static final String TAG = Log.tag(NewDeviceServerTask.class);

  @Override
  public void run(@NonNull Context context, @NonNull InputStream inputStream) {
    // Pairs of {temporary file, target file}, declared outside the try so that the catch can
    // delete every temporary file written so far.
    List<File[]> received = new ArrayList<>();
    try {
      DataInputStream in = new DataInputStream(inputStream);
      long senderVersion = in.readLong();
      // Only a higher sender version is refused; an equal or lower one is accepted. For example,
      // sender 1200 against local 1100 stops here with FAILURE_VERSION_DOWNGRADE, before any file
      // is written.
      if (senderVersion > DeviceTransferFormat.versionCode(context)) {
        Log.w(TAG, "Sender runs a newer version: " + senderVersion);
        EventBus.getDefault().post(new Status(0, 0, 0, Status.State.FAILURE_VERSION_DOWNGRADE));
        return;
      }

      int  fileCount  = in.readInt();
      long totalBytes = in.readLong();
      long readBytes  = 0;
      for (int i = 0; i < fileCount; i++) {
        // getName keeps only the last path segment, so "a/b.db" becomes "b.db" and the sent name
        // can only pick a file directly in the databases folder.
        String name   = new File(in.readUTF()).getName();
        long   length = in.readLong();
        File   target = context.getDatabasePath(name);
        File   temp   = new File(target.getParentFile(), name + ".transfer");
        if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) throw new IOException("No databases folder");
        try (OutputStream out = new FileOutputStream(temp)) {
          // copy reads exactly length bytes or throws, which leaves the next readUTF positioned on
          // the following file's header.
          DeviceTransferFormat.copy(in, out, length, name);
        }
        readBytes += length;
        received.add(new File[] { temp, target });
        // The percentage is by bytes: 3 MB read of 12 MB gives 25.0, and a zero total reports 100
        // instead of dividing by zero. The first two fields carry files done and file count.
        EventBus.getDefault().post(new Status(i + 1, fileCount, totalBytes > 0 ? readBytes * 100.0 / totalBytes : 100.0, Status.State.IN_PROGRESS));
      }

      EventBus.getDefault().post(new Status(fileCount, fileCount, 100.0, Status.State.FINALIZING));
      for (File[] pair : received) {
        // The old target is deleted first and the temporary file then renamed onto its name; if
        // either step fails, control goes to the catch.
        if (pair[1].exists() && !pair[1].delete()) throw new IOException("Could not replace " + pair[1].getName());
        if (!pair[0].renameTo(pair[1])) throw new IOException("Could not move " + pair[0].getName());
      }
      EventBus.getDefault().post(new Status(fileCount, fileCount, 100.0, Status.State.SUCCESS));
    } catch (IOException e) {
      Log.w(TAG, "Transfer restore failed", e);
      // Deleting a temporary file that was already renamed finds nothing under that name, so this
      // only removes files not yet moved.
      for (File[] pair : received) pair[0].delete();
      EventBus.getDefault().post(new Status(0, 0, 0, Status.State.FAILURE_UNKNOWN));
    }
  }

  /**
   * One progress event; subscribers read the state to tell progress apart from the end of the
   * transfer.
   */
  public static final class Status {
    public enum State {
      IN_PROGRESS,
      FINALIZING,
      SUCCESS,
      FAILURE_VERSION_DOWNGRADE,
      FAILURE_UNKNOWN
    }

    private final long   messageCount;
    private final long   estimatedMessageCount;
    private final double completionPercentage;
    private final State  state;

    public Status(long messageCount, long estimatedMessageCount, double completionPercentage, @NonNull State state) {
      this.messageCount          = messageCount;
      this.estimatedMessageCount = estimatedMessageCount;
      this.completionPercentage  = completionPercentage;
      this.state                 = state;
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

    public @NonNull State getState() {
      return state;
    }
  }
}
