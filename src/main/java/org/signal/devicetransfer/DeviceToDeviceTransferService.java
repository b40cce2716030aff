/*
 * Runs one transfer session at a time on its own thread: startServer or startClient installs a new
 * Session, canceling any previous one, and the session moves through STARTING_UP, DISCOVERY,
 * NETWORK_CONNECTED, VERIFICATION_REQUIRED and SERVICE_CONNECTED, posting each as a sticky
 * TransferStatus and refreshing one ongoing notification. The two sides meet over a loopback TCP
 * socket: the server binds a free port and publishes it in loopbackServerPort, which the client
 * polls. Each side sends a random nonce, both hash server nonce then client nonce into a code
 * below 10,000,000 for the user to compare, and the task runs only if both sides answer yes.
 * stop() cancels without posting anything more.
 */
package org.signal.devicetransfer;

import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.greenrobot.eventbus.EventBus;
import org.signal.core.util.logging.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs one device-to-device transfer: the new device is the server, the old device the client.
 * Every state change is posted as a sticky {@link TransferStatus} on the default EventBus.
 *
 * STAND-IN: a real transfer discovers the peer and connects over Wi-Fi Direct, a radio link this
 * build can't run. Here the link is a loopback TCP socket inside this process: the server listens on
 * a free loopback port and "discovery" is the client finding that port. Everything the callers
 * observe (availability check, modes, authentication code, verification, tasks, stop) runs for real.
 */
public final class DeviceToDeviceTransferService {

  private static final String TAG = Log.tag(DeviceToDeviceTransferService.class);

  /**
   * Each side sends exactly this many bytes and reads the peer's with readFully, so both sides
   * must agree on it.
   */
  private static final int  NONCE_LENGTH     = 16;
  private static final int  CODE_MODULUS     = 10_000_000;
  /**
   * Used both as the accept timeout and as the client's polling sleep, so a cancel is noticed
   * within about half a second.
   */
  private static final int  POLL_INTERVAL_MS = 500;

  /** The port the server side listens on while it waits for a client (the stand-in's discovery). */
  static volatile int loopbackServerPort = -1;

  /**
   * Only the swap of this reference is done under the class lock; canceling an old session happens
   * outside it.
   */
  private static Session session;

  private DeviceToDeviceTransferService() {}

  public static void startServer(@NonNull Context context,
                                 @NonNull ServerTask serverTask,
                                 @NonNull TransferNotificationData notificationData,
                                 @Nullable PendingIntent pendingIntent)
  {
    // Keeps the application context because the session thread holds it for the whole transfer.
    start(new Session(context.getApplicationContext(), serverTask, null, notificationData, pendingIntent));
  }

  public static void startClient(@NonNull Context context,
                                 @NonNull ClientTask clientTask,
                                 @NonNull TransferNotificationData notificationData,
                                 @Nullable PendingIntent pendingIntent)
  {
    start(new Session(context.getApplicationContext(), null, clientTask, notificationData, pendingIntent));
  }

  /** Passes the user's answer to "do both devices show the same code?" to the running session. */
  public static void setAuthenticationCodeVerified(@NonNull Context context, boolean verified) {
    Session current;
    synchronized (DeviceToDeviceTransferService.class) {
      current = session;
    }
    if (current != null) {
      // The answer is queued, so one given before VERIFICATION_REQUIRED is still picked up by the
      // session's take(); only the first queued answer is used.
      current.verification.offer(verified);
    } else {
      Log.w(TAG, "No transfer running to verify.");
    }
  }

  /** Ends the running transfer, if any, without posting further statuses. */
  public static void stop(@NonNull Context context) {
    Session current;
    synchronized (DeviceToDeviceTransferService.class) {
      current = session;
      // Clearing the slot makes later verification calls find no session.
      session = null;
    }
    if (current != null) {
      // cancel() sets the canceled flag first, which mutes every later post() from that session;
      // that is how stop avoids further statuses.
      current.cancel();
    }
  }

  private static void start(@NonNull Session next) {
    Session previous;
    synchronized (DeviceToDeviceTransferService.class) {
      previous = session;
      session  = next;
    }
    if (previous != null) {
      // The old session is canceled only after the new one is installed, and its canceled flag
      // keeps its late posts from overwriting the new session's status.
      previous.cancel();
    }
    // STARTING_UP is posted on the caller's thread, before the session thread starts.
    next.post(TransferStatus.TransferMode.STARTING_UP, 0);
    next.start();
  }

  /**
   * Holds what the single ongoing notification needs; the id is also used to remove it when the
   * session ends.
   */
  public static final class TransferNotificationData {
    private final int    notificationId;
    private final String channelId;
    private final int    icon;

    public TransferNotificationData(int notificationId, @NonNull String channelId, @DrawableRes int icon) {
      this.notificationId = notificationId;
      this.channelId      = channelId;
      this.icon           = icon;
    }
  }

  /**
   * Exactly one of serverTask and clientTask is non-null, and that choice sets the role throughout
   * run().
   */
  private static final class Session extends Thread {
    private final Context                  context;
    private final ServerTask               serverTask;
    private final ClientTask               clientTask;
    private final TransferNotificationData notificationData;
    private final PendingIntent            pendingIntent;
    /**
     * Filled by setAuthenticationCodeVerified; run() blocks on it until an answer arrives or
     * cancel interrupts the thread.
     */
    private final BlockingQueue<Boolean>   verification = new LinkedBlockingQueue<>();

    /**
     * These are volatile because cancel() runs on another thread and must see the flag and the
     * sockets this thread opened.
     */
    private volatile boolean      canceled;
    private volatile ServerSocket serverSocket;
    private volatile Socket       socket;

    Session(Context context, ServerTask serverTask, ClientTask clientTask, TransferNotificationData notificationData, PendingIntent pendingIntent) {
      super("DeviceToDeviceTransfer");
      this.context          = context;
      this.serverTask       = serverTask;
      this.clientTask       = clientTask;
      this.notificationData = notificationData;
      this.pendingIntent    = pendingIntent;
    }

    @Override
    public void run() {
      if (WifiDirect.getAvailability(context) != WifiDirect.AvailableStatus.AVAILABLE) {
        post(TransferStatus.TransferMode.UNAVAILABLE, 0);
        // This return comes before the try block, so the finally block does not run and the
        // UNAVAILABLE notification stays shown.
        return;
      }

      boolean serviceConnected = false;
      try {
        post(TransferStatus.TransferMode.DISCOVERY, 0);
        socket = serverTask != null ? acceptClient() : connectToServer();
        // A null socket means the session was canceled while waiting, so it ends with no status.
        if (socket == null) return;
        post(TransferStatus.TransferMode.NETWORK_CONNECTED, 0);

        DataInputStream  in  = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());

        byte[] ownNonce  = new byte[NONCE_LENGTH];
        byte[] peerNonce = new byte[NONCE_LENGTH];
        new SecureRandom().nextBytes(ownNonce);
        // Each side writes its nonce before reading the peer's, so neither side blocks waiting for
        // the other to send first.
        out.write(ownNonce);
        out.flush();
        in.readFully(peerNonce);

        // The server's nonce always goes first whatever the role, so both sides hash the same
        // bytes and show the same code.
        int code = serverTask != null ? authenticationCode(ownNonce, peerNonce) : authenticationCode(peerNonce, ownNonce);
        post(TransferStatus.TransferMode.VERIFICATION_REQUIRED, code);

        boolean verified = verification.take();
        out.writeBoolean(verified);
        out.flush();
        // On a local no, this side sends false and ends without a status; the peer reads that
        // false and posts FAILED.
        if (!verified) return;
        if (!in.readBoolean()) {
          post(TransferStatus.TransferMode.FAILED, 0);
          return;
        }

        // Set before the task runs, so an IOException during the task posts SERVICE_DISCONNECTED
        // instead of FAILED.
        serviceConnected = true;
        post(TransferStatus.TransferMode.SERVICE_CONNECTED, 0);
        if (serverTask != null) {
          serverTask.run(context, in);
        } else {
          clientTask.run(context, out);
          out.flush();
          // Reached only if the task and the flush both returned without throwing.
          clientTask.success();
        }
      } catch (IOException e) {
        Log.w(TAG, "Transfer link failed", e);
        post(serviceConnected ? TransferStatus.TransferMode.SERVICE_DISCONNECTED : TransferStatus.TransferMode.FAILED, 0);
      } catch (InterruptedException e) {
        // The interrupt comes from cancel(), whose flag already mutes statuses, so only a log line
        // is written.
        Log.i(TAG, "Transfer stopped");
      } finally {
        close();
        // Runs on every exit past the availability check, including a cancel, and removes the
        // ongoing notification.
        NotificationManagerCompat.from(context).cancel(notificationData.notificationId);
      }
    }

    private Socket acceptClient() throws IOException {
      serverSocket = new ServerSocket();
      // Port 0 lets the system pick a free port; a backlog of 1 suits the single expected client.
      serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
      // The timeout makes accept() return every 500 ms so the loop can check the canceled flag.
      serverSocket.setSoTimeout(POLL_INTERVAL_MS);
      loopbackServerPort = serverSocket.getLocalPort();
      try {
        while (!canceled) {
          try {
            return serverSocket.accept();
          } catch (SocketTimeoutException e) {
            // keep waiting for the other device
          }
        }
        return null;
      } finally {
        // Cleared on every exit so a later client never connects to a port this session has
        // closed.
        loopbackServerPort = -1;
      }
    }

    private Socket connectToServer() throws IOException, InterruptedException {
      while (!canceled) {
        // Reads the volatile port once so the check and the connect use the same value.
        int port = loopbackServerPort;
        if (port > 0) {
          // A failed connect throws IOException, which ends the session with FAILED.
          return new Socket(InetAddress.getLoopbackAddress(), port);
        }
        Thread.sleep(POLL_INTERVAL_MS);
      }
      return null;
    }

    void post(@NonNull TransferStatus.TransferMode mode, int code) {
      if (canceled) return;
      Log.i(TAG, "Transfer mode: " + mode);
      // Sticky, so a subscriber that registers later still receives the latest status.
      EventBus.getDefault().postSticky(new TransferStatus(mode, code));
      showNotification();
    }

    private void showNotification() {
      try {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationData.channelId)
            .setSmallIcon(notificationData.icon)
            .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
            .setOngoing(true);
        if (pendingIntent != null) builder.setContentIntent(pendingIntent);
        NotificationManagerCompat.from(context).notify(notificationData.notificationId, builder.build());
      } catch (SecurityException e) {
        // A refused notification is only logged; the transfer continues without it.
        Log.w(TAG, "Notification not allowed", e);
      }
    }

    void cancel() {
      // Order matters: the flag mutes later posts, the interrupt wakes take() or sleep(), and
      // closing unblocks accept() or socket reads.
      canceled = true;
      interrupt();
      close();
    }

    private void close() {
      closeQuietly(serverSocket);
      closeQuietly(socket);
    }

    private static void closeQuietly(@Nullable java.io.Closeable closeable) {
      // Either socket may never have been opened, so null is skipped.
      if (closeable == null) return;
      try {
        closeable.close();
      } catch (IOException ignored) {
      }
    }
  }

  /** The short code both devices show; equal on both sides only when they share the same link. */
  static int authenticationCode(@NonNull byte[] serverNonce, @NonNull byte[] clientNonce) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(serverNonce);
      byte[] hash = digest.digest(clientNonce);
      // Reads the first four hash bytes as a big-endian int; for example bytes 0x80 0x00 0x00 0x01
      // give 0x80000001.
      int value = ((hash[0] & 0xff) << 24) | ((hash[1] & 0xff) << 16) | ((hash[2] & 0xff) << 8) | (hash[3] & 0xff);
      // Masking the sign bit keeps the value non-negative before the modulus, so 0x80000001
      // becomes 1 and the code is 1.
      return (value & 0x7fffffff) % CODE_MODULUS;
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so reaching this is treated as impossible.
      throw new AssertionError(e);
    }
  }
}
