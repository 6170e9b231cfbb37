// Stands in for Qiniu's com.qiniu.android.storage.UploadManager: "uploads" by copying the file
// into a local folder (system property pandora.uploadDir, default ${java.io.tmpdir}/uploads) under
// a key derived from its content, and reports on the main looper as the real SDK does.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

public final class UploadManager {

    public UploadManager() {
    }

    public void put(final File file, final String key, final String token,
                    final UpCompletionHandler handler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(file, key, token, handler, options);
            }
        }, "qiniu-upload").start();
    }

    private static void upload(File file, String key, String token,
                               UpCompletionHandler handler, UploadOptions options) {
        // Only a null or empty token fails here; Qiniu rejects any token its server cannot verify.
        if (token == null || token.isEmpty()) {
            fail(handler, key, ResponseInfo.INVALID_TOKEN, "invalid token");
            return;
        }
        if (file == null || !file.isFile()) {
            fail(handler, key, ResponseInfo.INVALID_FILE, "no such file: " + file);
            return;
        }
        // Cancellation is checked once, before copying, whereas Qiniu's SDK keeps checking while
        // it sends.
        if (options != null && options.cancellationSignal != null
                && options.cancellationSignal.isCancelled()) {
            fail(handler, key, ResponseInfo.CANCELLED, "cancelled by user");
            return;
        }
        try {
            // This hash is the hex SHA-1, not the Qiniu etag that the service uses as the default
            // key and the hash.
            String hash = sha1Hex(Files.readAllBytes(file.toPath()));
            final String savedKey = key != null ? key : hash;
            File dir = new File(System.getProperty("pandora.uploadDir",
                    System.getProperty("java.io.tmpdir") + File.separator + "uploads"));
            File target = new File(dir, savedKey);
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            JSONObject response = new JSONObject();
            response.put("key", savedKey);
            response.put("hash", hash);
            // Progress comes once, at 1.0; Qiniu reports it repeatedly while sending.
            if (options != null && options.progressHandler != null) {
                final UpProgressHandler progressHandler = options.progressHandler;
                post(new Runnable() {
                    @Override
                    public void run() {
                        progressHandler.progress(savedKey, 1.0);
                    }
                });
            }
            deliver(handler, savedKey, new ResponseInfo(200, null), response);
        } catch (Exception e) {
            fail(handler, key, ResponseInfo.NETWORK_ERROR, e.toString());
        }
    }

    private static void fail(UpCompletionHandler handler, String key, int status, String error) {
        deliver(handler, key, new ResponseInfo(status, error), null);
    }

    private static void deliver(final UpCompletionHandler handler, final String key,
                                final ResponseInfo info, final JSONObject response) {
        post(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, info, response);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String sha1Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
