/*
 * Stand-in for the device's update engine (android.os.UpdateEngine, a system service that exists
 * only on the set-top box). A Robolectric shadow, named in robolectric.properties. Like the real
 * service there is one engine for all UpdateEngine objects: bind() reports its current status,
 * applyPayload() really fetches the payload over HTTP and checks its size and SHA-256 against the
 * FILE_SIZE and FILE_HASH headers before it reports the update as applied.
 */
package otastub;

import android.os.Handler;
import android.os.UpdateEngine;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.os.UpdateEngine.UpdateStatusConstants;
import android.os.UpdateEngineCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Implements(value = UpdateEngine.class, isInAndroidSdk = false)
public class ShadowUpdateEngine {

    /** Time the app gets to act on one status before the next one comes, as on a device. */
    private static final long PACE_MS = 100;

    private static UpdateEngineCallback callback;
    private static Handler handler;
    private static int status = UpdateStatusConstants.IDLE;
    private static float progress;
    /** Counts transfers; a transfer thread whose number is no longer current stops reporting. */
    private static int transfer;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback engineCallback, Handler callbackHandler) {
        synchronized (ShadowUpdateEngine.class) {
            callback = engineCallback;
            handler = callbackHandler;
        }
        deliver(status, progress, null);
        return true;
    }

    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        int id;
        synchronized (ShadowUpdateEngine.class) {
            id = ++transfer;
        }
        new Thread(() -> transfer(id, url, offset, size, headerKeyValuePairs), "update-engine").start();
    }

    @Implementation
    protected void cancel() {
        synchronized (ShadowUpdateEngine.class) {
            transfer++;
            status = UpdateStatusConstants.IDLE;
            progress = 0;
        }
    }

    @Implementation
    protected boolean unbind() {
        synchronized (ShadowUpdateEngine.class) {
            callback = null;
        }
        return true;
    }

    /** Back to an idle engine with nobody bound, as after the device boots. */
    @Resetter
    public static synchronized void reset() {
        callback = null;
        handler = null;
        status = UpdateStatusConstants.IDLE;
        progress = 0;
        transfer++;
    }

    private static void transfer(int id, String url, long offset, long size, String[] headerKeyValuePairs) {
        Map<String, String> headers = new HashMap<>();
        for (String pair : headerKeyValuePairs) {
            int eq = pair.indexOf('=');
            headers.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        if (!report(id, UpdateStatusConstants.UPDATE_AVAILABLE, 0, null)) {
            return;
        }
        long received = 0;
        byte[] hash;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long step = Math.max(size / 4, 1);
            long nextReport = 0;
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[(int) Math.min(4096, step)];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                    received += read;
                    if (received >= nextReport) {
                        if (!report(id, UpdateStatusConstants.DOWNLOADING, size > 0 ? Math.min(1f, (float) received / size) : 0, null)) {
                            return;
                        }
                        nextReport = received + step;
                    }
                }
            }
            hash = digest.digest();
        } catch (Exception e) {
            complete(id, ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR);
            return;
        }
        if (!String.valueOf(received).equals(headers.get("FILE_SIZE"))) {
            complete(id, ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR);
        } else if (!Base64.getEncoder().encodeToString(hash).equals(headers.get("FILE_HASH"))) {
            complete(id, ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR);
        } else if (report(id, UpdateStatusConstants.FINALIZING, 1, null)
                && report(id, UpdateStatusConstants.UPDATED_NEED_REBOOT, 1, null)) {
            complete(id, ErrorCodeConstants.SUCCESS);
        }
    }

    private static void complete(int id, int errorCode) {
        int finalStatus = errorCode == ErrorCodeConstants.SUCCESS ? UpdateStatusConstants.UPDATED_NEED_REBOOT
                : UpdateStatusConstants.IDLE;
        report(id, finalStatus, finalStatus == UpdateStatusConstants.IDLE ? 0 : 1, errorCode);
    }

    /**
     * Called on the transfer thread: records and delivers a status (or, with an error code, the
     * completion), waits until the handler has run it and gives the app time to act. Returns false
     * when the transfer was cancelled or nobody is bound.
     */
    private static boolean report(int id, int newStatus, float newProgress, Integer errorCode) {
        synchronized (ShadowUpdateEngine.class) {
            if (id != transfer) {
                return false;
            }
            status = newStatus;
            progress = newProgress;
        }
        CountDownLatch delivered = deliver(newStatus, newProgress, errorCode);
        try {
            if (delivered == null || !delivered.await(10, TimeUnit.SECONDS)) {
                return false;
            }
            Thread.sleep(PACE_MS);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static synchronized CountDownLatch deliver(int newStatus, float newProgress, Integer errorCode) {
        UpdateEngineCallback target = callback;
        if (target == null) {
            return null;
        }
        CountDownLatch delivered = new CountDownLatch(1);
        handler.post(() -> {
            if (errorCode == null) {
                target.onStatusUpdate(newStatus, newProgress);
            } else {
                target.onPayloadApplicationComplete(errorCode);
            }
            delivered.countDown();
        });
        return delivered;
    }
}
