/*
 * Robolectric tests of OfflineMedia's downloads from start to finish. Each test gets a new Host,
 * adds a download from its loopback server, waits for a status in listJson, and closes the Host so
 * the next test starts with new OfflineMedia state. The tests cover a single MP4 file, an HLS
 * playlist with its segments, pausing a slow transfer, a missing file, removal with its cached
 * bytes, and playback from the cache after the server stops.
 */
package com.renrovo.jiaying.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineMediaTest {
    /**
     * This is the size of the clip.mp4 test resource; a completed download reports it as both
     * bytes and totalBytes.
     */
    private static final int MP4_BYTES = 1847;
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private OfflinePlayerActivity play(String id) {
        Intent intent = new Intent(host.app, OfflinePlayerActivity.class);
        // A null id leaves the extra off, so the player is also tried with no id at all.
        if (id != null) intent.putExtra(OfflinePlayerActivity.EXTRA_DOWNLOAD_ID, id);
        return Robolectric.buildActivity(OfflinePlayerActivity.class, intent).setup().get();
    }

    @Test
    public void addsMp4AndListsIt() throws Exception {
        OfflineMedia.add(host.app, "film-1", host.url("/media/clip.mp4"), "蓝色短片", "http://127.0.0.1/poster.png");
        JSONObject entry = host.awaitStatus("film-1", "completed");
        assertEquals("蓝色短片", entry.getString("name"));
        assertEquals("http://127.0.0.1/poster.png", entry.getString("poster"));
        assertEquals(100, entry.getInt("progress"));
        assertEquals(MP4_BYTES, entry.getLong("bytes"));
        assertEquals(MP4_BYTES, entry.getLong("totalBytes"));
    }

    @Test
    public void addsM3u8AsHlsPlaylistAndSegments() throws Exception {
        OfflineMedia.add(host.app, "film-2", host.url("/media/clip.m3u8"), "分段短片", null);
        JSONObject entry = host.awaitStatus("film-2", "completed");
        // The playlist (140 bytes) and both segments (2256 and 1504 bytes).
        assertEquals(3900, entry.getLong("bytes"));
        // A null poster is listed as an empty string.
        assertEquals("", entry.getString("poster"));
    }

    @Test
    public void pauseStopsAndResumeFinishes() throws Exception {
        OfflineMedia.add(host.app, "film-3", host.url("/slow/clip.mp4"), "慢速短片", "");
        // The /slow route takes about 3 s for this file, so the download is still partway through
        // the file when it is paused.
        host.awaitStatus("film-3", "downloading");
        OfflineMedia.pause(host.app, "film-3");
        assertTrue(host.awaitStatus("film-3", "paused").getLong("bytes") < MP4_BYTES);
        OfflineMedia.resume(host.app, "film-3");
        assertEquals(MP4_BYTES, host.awaitStatus("film-3", "completed").getLong("bytes"));
    }

    @Test
    public void missingUrlFailsAndPlayerClosesWithoutAFinishedDownload() throws Exception {
        OfflineMedia.add(host.app, "film-4", host.url("/media/gone.mp4"), "不存在", "");
        // The server's 404 leaves the download failed, with this error text in the list.
        assertEquals("缓存中断，请点击继续", host.awaitStatus("film-4", "failed").getString("error"));
        for (String id : new String[] {null, "unknown", "film-4"}) {
            // The player must finish itself when the id is missing, unknown, or belongs to a
            // failed download.
            assertTrue(String.valueOf(id), play(id).isFinishing());
        }
    }

    @Test
    public void removeDropsEntryAndCachedBytes() throws Exception {
        OfflineMedia.add(host.app, "film-5", host.url("/media/clip.mp4"), "短片", "");
        host.awaitStatus("film-5", "completed");
        OfflineMedia.remove(host.app, "film-5");
        host.await("removal", () -> host.entry("film-5") == null);
        // Removing the only download leaves the cache holding no bytes.
        assertEquals(0, OfflineMedia.cache(host.app).getCacheSpace());
    }

    @Test
    public void playsFinishedDownloadFromCacheAlone() throws Exception {
        OfflineMedia.add(host.app, "film-6", host.url("/media/clip.mp4"), "短片", "");
        host.awaitStatus("film-6", "completed");
        // With the server stopped, playback can only read the cached bytes.
        host.stopMedia();
        OfflinePlayerActivity activity = play("film-6");
        Player player = ((PlayerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getPlayer();
        host.await("player ready", () -> player.getPlaybackState() == Player.STATE_READY);
        // getDuration is in milliseconds, so the cached clip lasts 2 s.
        assertEquals(2000, player.getDuration());
        assertNull(player.getPlayerError());
    }
}
