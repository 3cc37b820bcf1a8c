/*
 * Test helper that prepares what downloads need under Robolectric. The constructor sets up the
 * network and the media server before any download is added. await is the only place where started
 * intents are delivered, so downloads advance only while a test waits in it. entry and awaitStatus
 * read OfflineMedia.listJson. close must run after each test so that the next test builds new
 * OfflineMedia and DownloadService state.
 */
package com.renrovo.jiaying.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.media3.exoplayer.offline.DownloadService;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The host's part in tests: a validated network, started intents handed to the download service,
 * the main looper idled, and the test media served on 127.0.0.1.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final HttpServer media;
    private JiayingDownloadService service;

    Host() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // The active network gets the VALIDATED capability so that connectivity checks pass under
        // Robolectric.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // /media/NAME sends the file at once, /slow/NAME in 128-byte pieces 200 ms apart.
        media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        media.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int piece = path.startsWith("/slow/") ? 128 : Integer.MAX_VALUE;
            // Both routes read the same resource: the first path segment is replaced by /media/,
            // so /slow/clip.mp4 loads /media/clip.mp4.
            try (InputStream file = Host.class.getResourceAsStream(path.replaceFirst("^/\\w+/", "/media/"));
                 OutputStream output = exchange.getResponseBody()) {
                byte[] bytes = file == null ? null : file.readAllBytes();
                // A missing resource gets 404 with length -1, which sends no body; otherwise the
                // length is fixed before any byte is written.
                exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
                for (int at = 0; bytes != null && at < bytes.length; at += piece) {
                    output.write(bytes, at, Math.min(piece, bytes.length - at));
                    output.flush();
                    // /media sends everything in one write with no pause. For /slow, clip.mp4's
                    // 1847 bytes at 128 per piece make 15 writes, 14 of 128 bytes and one of 55,
                    // with 200 ms after each, about 3 s in all.
                    if (piece < bytes.length) Thread.sleep(200);
                }
            } catch (Exception hungUp) {
                // A paused download closes the connection mid-file.
            }
        });
        media.start();
    }

    /**
     * The port is the one the system chose when the server was bound to port 0.
     */
    String url(String path) {
        return "http://127.0.0.1:" + media.getAddress().getPort() + path;
    }

    void stopMedia() {
        media.stop(0);
    }

    /** Idles the main looper and delivers started services until done, for at most 20 s. */
    void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Intent intent;
            // Robolectric records startService calls instead of running them, and each recorded
            // intent is delivered here.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // One service instance is created from the first intent and reused for the rest,
                // as a running service would be.
                if (service == null) {
                    service = Robolectric.buildService(JiayingDownloadService.class, intent).create().get();
                }
                service.onStartCommand(intent, 0, 0);
            }
            // Runs the messages queued on the main looper; the 20 ms sleep gives background
            // download threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The listJson entry with this id, or null. */
    JSONObject entry(String id) {
        try {
            // Reads listJson afresh on each call, so polling sees the latest state.
            JSONArray list = new JSONArray(OfflineMedia.listJson(app));
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
            }
            return null;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    JSONObject awaitStatus(String id, String status) throws InterruptedException {
        await(id + " " + status, () -> {
            JSONObject entry = entry(id);
            return entry != null && entry.optString("status").equals(status);
        });
        // The entry is read again after the wait, so the one returned is the entry that met the
        // status.
        return entry(id);
    }

    /** Ends the test's process: the next test starts on new singletons, as a new process would. */
    void close() throws Exception {
        stopMedia();
        // Released before the fields are cleared, since after that nothing would reach them.
        OfflineMedia.manager(app).release();
        OfflineMedia.cache(app).release();
        // Cleared by reflection because these are private static fields of OfflineMedia.
        for (String name : new String[] {"downloadManager", "downloadCache", "databaseProvider"}) {
            Field field = OfflineMedia.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Without this, DownloadService's static map of helpers would still tie the next service
        // to the released manager.
        Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
    }
}
