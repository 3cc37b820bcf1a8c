/*
 * Full-screen player for one offline download: it looks up the id from the launch intent, closes
 * at once unless that download exists and is complete, then plays it with ExoPlayer reading only
 * from the offline cache.
 */
package com.renrovo.jiaying.tv;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

public final class OfflinePlayerActivity extends Activity {
    static final String EXTRA_DOWNLOAD_ID = "download_id";
    private static final long SEEK_INCREMENT_MS = 30_000L;
    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        PlayerView view = new PlayerView(this);
        view.setBackgroundColor(Color.BLACK);
        view.setUseController(true);
        setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        String id = getIntent().getStringExtra(EXTRA_DOWNLOAD_ID);
        Download item = id == null ? null : OfflineMedia.find(this, id);
        // Only completed downloads are played, because the playback source has no network fallback
        // for parts not yet cached.
        if (item == null || item.state != Download.STATE_COMPLETED) {
            finish();
            return;
        }
        // Both seek buttons move 30 seconds.
        player = new ExoPlayer.Builder(this)
                .setSeekBackIncrementMs(SEEK_INCREMENT_MS)
                .setSeekForwardIncrementMs(SEEK_INCREMENT_MS)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                        .setDataSourceFactory(OfflineMedia.playbackFactory(this)))
                .build();
        view.setPlayer(player);
        // Built from the stored request, so the item keeps the request's URI, MIME type and cache
        // key.
        player.setMediaItem(item.request.toMediaItem());
        player.prepare();
        player.play();
    }

    @Override
    protected void onDestroy() {
        // player stays null when onCreate ended early, so release is skipped then.
        if (player != null) player.release();
        super.onDestroy();
    }
}
