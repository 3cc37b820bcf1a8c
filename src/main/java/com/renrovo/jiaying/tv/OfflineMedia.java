/*
 * Manages offline video downloads with Media3. One database provider, one cache folder and one
 * DownloadManager are created lazily and shared by the download side and by playback. Adding,
 * pausing, resuming and removing are sent as commands to JiayingDownloadService, while find and
 * listJson read the download index directly. Each request carries its name and poster as JSON
 * bytes, which listJson decodes for the progress list.
 */
package com.renrovo.jiaying.tv;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MimeTypes;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Requirements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineMedia {
    static final String CHANNEL_ID = "jiaying_offline_downloads";
    /**
     * A download with any stop reason other than STOP_REASON_NONE stays stopped; pause sets this
     * value and resume clears it.
     */
    static final int STOP_REASON_USER = 1;

    private static DatabaseProvider databaseProvider;
    private static SimpleCache downloadCache;
    private static DownloadManager downloadManager;

    private OfflineMedia() {}

    /**
     * Prefers the app's external files folder and uses internal storage when that is unavailable.
     * A SimpleCache locks its folder, so one instance is kept for the process; NoOpCacheEvictor
     * never deletes, so downloads stay until removed.
     */
    static synchronized SimpleCache cache(Context context) {
        if (downloadCache == null) {
            File root = context.getApplicationContext().getExternalFilesDir(null);
            if (root == null) {
                root = context.getFilesDir();
            }
            downloadCache = new SimpleCache(
                    new File(root, "offline-media"),
                    new NoOpCacheEvictor(),
                    database(context));
        }
        return downloadCache;
    }

    /**
     * Built on the application context and on the same database and cache as playback. Four worker
     * threads exist, but at most 2 downloads run at once, and downloads wait while there is no
     * network.
     */
    static synchronized DownloadManager manager(Context context) {
        if (downloadManager == null) {
            Context app = context.getApplicationContext();
            downloadManager = new DownloadManager(
                    app,
                    database(app),
                    cache(app),
                    httpFactory(),
                    Executors.newFixedThreadPool(4));
            downloadManager.setMaxParallelDownloads(2);
            downloadManager.setRequirements(new Requirements(Requirements.NETWORK));
        }
        return downloadManager;
    }

    /**
     * No upstream source is set, so every read must be served from the cache. FLAG_BLOCK_ON_CACHE
     * makes a read wait while a download holds the same cached span.
     */
    static CacheDataSource.Factory playbackFactory(Context context) {
        return new CacheDataSource.Factory()
                .setCache(cache(context))
                .setUpstreamDataSourceFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR
                        | CacheDataSource.FLAG_BLOCK_ON_CACHE);
    }

    static void add(Context context, String id, String url, String name, String poster) {
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("name", name);
            metadata.put("poster", poster == null ? "" : poster);
        } catch (Exception ignored) {}
        // A case-insensitive search for .m3u8 anywhere in the URL, query included, picks HLS, so a
        // URL ending in INDEX.M3U8 is HLS and every other URL is treated as MP4.
        String mime = url.toLowerCase(Locale.ROOT).contains(".m3u8")
                ? MimeTypes.APPLICATION_M3U8 : MimeTypes.VIDEO_MP4;
        // The download id is the key later used by pause, resume, remove, find and the player.
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url))
                .setMimeType(mime)
                .setData(metadata.toString().getBytes(StandardCharsets.UTF_8))
                .build();
        DownloadService.sendAddDownload(
                context, JiayingDownloadService.class, request, false);
    }

    static void pause(Context context, String id) {
        DownloadService.sendSetStopReason(
                context, JiayingDownloadService.class, id, STOP_REASON_USER, false);
    }

    static void resume(Context context, String id) {
        DownloadService.sendSetStopReason(
                context, JiayingDownloadService.class, id, Download.STOP_REASON_NONE, false);
    }

    static void remove(Context context, String id) {
        DownloadService.sendRemoveDownload(context, JiayingDownloadService.class, id, false);
    }

    static Download find(Context context, String id) {
        try {
            // Null means an unknown id or a failed index lookup; callers treat both the same.
            return manager(context).getDownloadIndex().getDownload(id);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String listJson(Context context) {
        JSONArray result = new JSONArray();
        // The cursor is closed by try-with-resources; if reading fails partway, the entries
        // already added are still returned.
        try (DownloadCursor cursor = manager(context).getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download item = cursor.getDownload();
                JSONObject metadata = metadata(item);
                // An unknown percentage is negative and becomes 0; otherwise it is rounded and
                // capped at 100, so 42.6 becomes 43. An unknown content length is negative too and
                // is reported as 0.
                float percent = item.getPercentDownloaded();
                result.put(new JSONObject()
                        .put("id", item.request.id)
                        .put("name", metadata.optString("name", "离线影片"))
                        .put("poster", metadata.optString("poster", ""))
                        .put("status", status(item))
                        .put("progress", percent < 0f ? 0 : Math.min(100, Math.round(percent)))
                        .put("bytes", Math.max(0L, item.getBytesDownloaded()))
                        .put("totalBytes", Math.max(0L, item.contentLength))
                        .put("error", item.state == Download.STATE_FAILED
                                ? "缓存中断，请点击继续" : "")
                        .put("updatedAt", item.updateTimeMs));
            }
        } catch (Exception ignored) {}
        return result.toString();
    }

    /**
     * STATE_STOPPED is reported as paused to match pause; STATE_QUEUED and any other state fall
     * through to queued.
     */
    private static String status(Download item) {
        if (item.state == Download.STATE_COMPLETED) return "completed";
        if (item.state == Download.STATE_DOWNLOADING) return "downloading";
        if (item.state == Download.STATE_STOPPED) return "paused";
        if (item.state == Download.STATE_FAILED) return "failed";
        if (item.state == Download.STATE_REMOVING) return "removing";
        if (item.state == Download.STATE_RESTARTING) return "restarting";
        return "queued";
    }

    /**
     * Missing or malformed request data gives an empty object, so listJson uses its default name
     * and an empty poster.
     */
    private static JSONObject metadata(Download item) {
        try {
            return new JSONObject(new String(item.request.data, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * One provider backs both the cache index and the download index, held through the application
     * context rather than an activity.
     */
    private static synchronized DatabaseProvider database(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(context.getApplicationContext());
        }
        return databaseProvider;
    }

    /**
     * Allows redirects between http and https, which the default factory refuses; timeouts are 15
     * seconds to connect and 30 to read.
     */
    private static DefaultHttpDataSource.Factory httpFactory() {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent("JiayingAndroid/1.3.7")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000);
    }
}
