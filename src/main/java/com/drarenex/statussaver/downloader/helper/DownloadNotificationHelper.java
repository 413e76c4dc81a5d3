/*
 * Builds and posts download notifications on one channel under one tag. getNotificationBuilder
 * prepares an ongoing builder whose tap opens the downloads tab and whose pause action goes to the
 * download service. Callers then pass that builder to notify with progress updates. notifyFinished
 * posts a completion notice, and cancel removes a notification by item id. With matching ids, both
 * act on the progress notification, since the tag is the same. createNotificationChannel registers
 * the channel that every builder here names. Failures are printed and swallowed, and
 * getNotificationBuilder returns null on failure.
 */
package com.drarenex.statussaver.downloader.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.drarenex.statussaver.MainBottomBarActivity;
import com.drarenex.statussaver.R;
import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.VideoDownloadService;
import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;

public class DownloadNotificationHelper {
    /**
     * Used both to create the channel and to build every notification, so the two always agree.
     */
    public static final String CHANNEL_ID_PRIMARY = "com.drarenex.statussaver.downloader.helper.DownloadNotificationHelper";
    /**
     * The tag plus the item id identifies a notification, so posting, replacing and cancelling
     * must all use this tag.
     */
    private static final String NOTIFICATION_TAG = "NewDownload";

    public static NotificationCompat.Builder getNotificationBuilder(
            int logoResId, long itemId) {
        try {
            Context context = StatusViewerApplication.getContext();
            // With no application context there is no builder, so callers must handle a null
            // result.
            if (context == null) {
                return null;
            }
            Resources res = context.getResources();

            Intent intentMsg = new Intent("android.intent.action.VIEW");

            // Brings an existing MainBottomBarActivity to the front, clearing anything above it,
            // instead of stacking a new instance.
            intentMsg.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intentMsg.setClass(context, MainBottomBarActivity.class);
            intentMsg.putExtra(MainBottomBarActivity.INT_EXTRA_CUR_TAB, R.id.navigation_downloads);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, CHANNEL_ID_PRIMARY);

            builder.setSmallIcon(android.R.drawable.stat_sys_download);

            // decodeResource returns null when the resource cannot be decoded as a bitmap, which
            // leaves the notification without a large icon.
            Bitmap picture = BitmapFactory.decodeResource(res, logoResId);
            builder.setLargeIcon(picture);
            builder.setNumber(0);

            // Request code 0 with UPDATE_CURRENT means every progress notification shares one
            // content PendingIntent, and its extras are refreshed on each call.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    intentMsg, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            Intent pauseIntent = new Intent();
            pauseIntent.setClass(context, VideoDownloadService.class);
            pauseIntent.putExtra(VideoDownloadService.DOWNLOAD_ITEM_ID, itemId);
            // PAUSE_DOWNLOAD is the action extra. The item id is the request code, so each download's
            // pause button keeps its own id under UPDATE_CURRENT.
            pauseIntent.putExtra(VideoDownloadService.ACTION_NOTIFICATION_BTN, VideoDownloadService.PAUSE_DOWNLOAD);
            // The long item id is narrowed to int here, so ids that differ only above the low 32
            // bits would share one pause PendingIntent.
            PendingIntent pendingPauseIntent = PendingIntent.getService(context,
                    (int) itemId, pauseIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(android.R.drawable.ic_media_pause, res.getString(R.string.pause),
                    pendingPauseIntent);

            // Ongoing keeps the user from swiping it away while the download runs, and auto-cancel
            // removes it when tapped.
            builder.setOngoing(true);
            builder.setAutoCancel(true);


            return builder;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Notify that the specified video download is completed
     */
    public static void notifyFinished(IDownloadFileData itemInfo,
                                      NotificationManager notificationManager) {
        try {
            Context context = StatusViewerApplication.getContext();
            if ((itemInfo == null) || (context == null)) {
                return;
            }
            NotificationCompat.Builder builder;
            // Same action, target class and request code 0 as the progress notification's content
            // intent, so this resolves to the same PendingIntent.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(context, MainBottomBarActivity.class);
            intent.putExtra(MainBottomBarActivity.INT_EXTRA_CUR_TAB, R.id.navigation_downloads);

            Resources res = context.getResources();
            builder = new NotificationCompat.Builder(context, CHANNEL_ID_PRIMARY);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentTitle(itemInfo.getFileName());
            builder.setContentText("Finished Download.");
            builder.setContentIntent(contentIntent);
            Bitmap picture = BitmapFactory.decodeResource(res, itemInfo.getLogoFileResId());
            builder.setLargeIcon(picture);
            // The done icon is used and the builder is not marked ongoing, so this notice can be
            // dismissed.
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setAutoCancel(true);
            // Posted under the item id narrowed to int, with the shared tag.
            notify(context, builder.build(), (int) itemInfo.getId(),
                    notificationManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every post goes through here so that the shared tag is always applied.
     */
    private static void notify(final Context context, final Notification notification, int id,
                               NotificationManager notificationManager) {
        try {
            notificationManager.notify(NOTIFICATION_TAG, id, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress is drawn against a fixed maximum of 100, so progress is a percentage from 0 to 100.
     * The percentage string is used only as ticker text. A null builder throws and is only
     * printed.
     */
    public static void notify(NotificationManager notificationManager, String itemTitle,
                              String percentage, String bigText,
                              int progress, int itemId, NotificationCompat.Builder builder) {
        try {
            Context c = StatusViewerApplication.getContext();
            builder.setContentTitle(itemTitle)
                    .setTicker(percentage)
                    .setContentText(bigText)
                    .setProgress(100, progress, false);
            Notification notification = builder.build();
            notify(c, notification, itemId, notificationManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void cancel(int itemId) {
        try {
            Context context = StatusViewerApplication.getContext();
            // A null context throws here, and the catch below only prints it.
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_TAG, itemId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Call this before posting: on Android 8 and above, notifications naming an unregistered
     * channel are not shown. IMPORTANCE_LOW posts without sound.
     */
    public static void createNotificationChannel(Context context) {
        try {
            String name = "Video Download";
            String description = "Status for all video downloads";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_PRIMARY, name,
                    importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            // NO OP
        }
    }
}
