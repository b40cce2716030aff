package org.signal.devicetransfer;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.InputStream;

/**
 * Runs on the receiving (new) device once the link is verified; reads what the other device sends.
 */
public interface ServerTask {
  void run(@NonNull Context context, @NonNull InputStream inputStream);
}
