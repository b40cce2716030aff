package org.signal.devicetransfer;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Runs on the sending (old) device once the link is verified; writes the transfer to the other device.
 */
public interface ClientTask {
  void run(@NonNull Context context, @NonNull OutputStream outputStream) throws IOException;

  /** Called after {@link #run} has written everything and the stream has been flushed. */
  void success();
}
