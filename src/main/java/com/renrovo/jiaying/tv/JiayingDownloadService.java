/*
 * Media3's DownloadService drives this class through its three overrides. Downloads run on
 * OfflineMedia's manager, no scheduler is supplied, and each foreground notification is a progress
 * notification on OfflineMedia's channel, refreshed at the library's default interval.
 */
package com.renrovo.jiaying.tv;

import android.app.Notification;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.List;

/**
 * Runs OfflineMedia's downloads in the foreground, showing their progress on the offline channel.
 */
public final class JiayingDownloadService extends DownloadService {
    private static final int FOREGROUND_NOTIFICATION_ID = 1;
    private DownloadNotificationHelper notificationHelper;

    public JiayingDownloadService() {
        // The library creates the notification channel from these name and description strings; 1
        // is the foreground notification's id.
        super(FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                OfflineMedia.CHANNEL_ID,
                R.string.offline_download_channel,
                R.string.offline_download_channel_description);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return OfflineMedia.manager(this);
    }

    /**
     * No scheduler: waiting downloads resume when the service next runs.
     */
    @Override
    protected Scheduler getScheduler() {
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        if (notificationHelper == null) {
            // Built for the first notification and reused for every later update.
            notificationHelper = new DownloadNotificationHelper(this, OfflineMedia.CHANNEL_ID);
        }
        // No content intent and no message are given, so the text comes only from the downloads'
        // progress and the unmet requirements.
        return notificationHelper.buildProgressNotification(
                this, android.R.drawable.stat_sys_download, null, null, downloads, notMetRequirements);
    }
}
