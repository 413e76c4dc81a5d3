/*
 * Keeps the app's download lists in memory, loads stored download entries from SQLite when
 * created, and starts or queues downloads under a limit on how many run at once. In onCreate a
 * DownloadFilesTask reads the database on a background thread and passes sorted lists back through
 * onDBStoredDownloadInfo, which fills the in-memory lists, resumes unfinished items and hands
 * entries marked deleted to a CacheClearThread. New downloads arrive through
 * startBGDownloadService or downloadM3u8File, go to the front of the downloading and all-items
 * lists, and then either start or join the waiting queue. Each started item reports back through
 * the state-change callbacks, and a finish, pause or delete each offers the freed slot to the next
 * waiting item. Notification and download-start work is posted to a Handler created in onCreate.
 */
package com.drarenex.statussaver;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.downloader.DownloadServiceBinder;
import com.drarenex.statussaver.downloader.entity.ArrangedDownloadsData;
import com.drarenex.statussaver.downloader.entity.DownloadFileData;
import com.drarenex.statussaver.downloader.entity.VideoInWebpageData;
import com.drarenex.statussaver.downloader.helper.DownloadNotificationHelper;
import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;
import com.drarenex.statussaver.downloader.listeners.IDownloadServiceStartListener;
import com.drarenex.statussaver.downloader.listeners.IDownloadStateChangeListener;
import com.drarenex.statussaver.downloader.listeners.IDownloadsDataRefreshListener;
import com.drarenex.statussaver.downloader.listeners.IDownloadsFromSqlliteListener;
import com.drarenex.statussaver.downloader.m3u8.M3u8DownloadFileData;
import com.drarenex.statussaver.downloader.m3u8.M3u8Link;
import com.drarenex.statussaver.downloader.sqlite.DownloadDataSqliteHelper;
import com.drarenex.statussaver.downloader.sqlite.DownloadSQLiteUtility;
import com.drarenex.statussaver.utils.Utility;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own listener for three things: start requests coming through the binder, the result
 * of the database load, and progress, pause and finish events from each download item.
 */
public class VideoDownloadService extends Service implements IDownloadServiceStartListener, IDownloadsFromSqlliteListener, IDownloadStateChangeListener {

    public static final int MAX_ERROR_COUNT = 30;
    /**
     * Boolean intent extra; when true, onStartCommand tries to resume every item in the
     * downloading list.
     */
    public static final String NETWORK_AVAILABLE_RESUME_DOWNLOAD = "BGVideoDownloadService.NETWORK_AVAILABLE_RESUME_DOWNLOAD";
    /**
     * Long intent extra naming the download item that a notification action targets; read with -1
     * as the default when it is absent.
     */
    public static final String DOWNLOAD_ITEM_ID = "download_item_id";
    public static final String ACTION_NOTIFICATION_BTN = "ACTION_NOTIFICATION_BTN";
    /**
     * The only value of the ACTION_NOTIFICATION_BTN extra that onStartCommand acts on.
     */
    public static final int PAUSE_DOWNLOAD = 1112;

    /**
     * Every known item; items added while running go to index 0, so the newest comes first.
     */
    private final ArrayList<IDownloadFileData> mAllDownloadInfoList = new ArrayList<IDownloadFileData>();
    /**
     * Unfinished items, including queued, paused and stopped ones; an item leaves this list when
     * it finishes or is deleted.
     */
    private final ArrayList<IDownloadFileData> mDownloadingInfoList = new ArrayList<IDownloadFileData>();
    private final ArrayList<IDownloadFileData> mFinishedDownloadInfoList = new ArrayList<IDownloadFileData>();
    /**
     * Queue of items held back by the limit: new items go in at index 0 and
     * startAnyWaitingDownloads takes them from the end, so the oldest starts first.
     */
    private final ArrayList<IDownloadFileData> mWaitingDownloadInfoList = new ArrayList<IDownloadFileData>();
    /**
     * Told when the lists change so the UI can reload; it may be null, and every call checks for
     * that.
     */
    private IDownloadsDataRefreshListener mDataRefreshListner;
    /**
     * Kept so that deleted items arriving while the thread still runs join its list instead of
     * starting a second thread.
     */
    private CacheClearThread mCacheClearThread;

    private DownloadServiceBinder mBinder;
    /**
     * Created in onCreate, so it posts to the looper of the thread that runs onCreate, the main
     * thread for a service.
     */
    private Handler mServiceHandler;

    /**
     * Looked up lazily on first use and cleared in onDestroy.
     */
    private NotificationManager mNotificationManager;

    /**
     * Stays false until onDBStoredDownloadInfo has run, and becomes true there even when the load
     * returned nothing.
     */
    private boolean mIsFetchedFromDatabase;

    public VideoDownloadService() {
    }

    @Override
    public void onCreate() {

        mBinder = new DownloadServiceBinder();
        mServiceHandler = new Handler();

        // The binder must point at this instance before any client binds, because onBind hands out
        // this binder.
        mBinder.setService(this);
        mIsFetchedFromDatabase = false;

        // The lists stay empty until this task finishes; its result is delivered on the main
        // thread through onDBStoredDownloadInfo.
        new DownloadFilesTask(this).execute();

        super.onCreate();
        // Notification channels exist only from API 26 on, so older devices skip creating them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel();
        }

    }

    private void initNotificationChannel() {
        DownloadNotificationHelper.createNotificationChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A null intent is treated as carrying no action at all.
            boolean needResume = intent != null && intent.getBooleanExtra(NETWORK_AVAILABLE_RESUME_DOWNLOAD, false);
            if(needResume) {
                // Goes through the auto-resume preference check in resumeAllDownload, so nothing
                // happens when the user has turned that off.
                resumeAllDownload(mDownloadingInfoList);
            }
            else if(intent != null) {
                 int downloadAction = intent.getIntExtra(ACTION_NOTIFICATION_BTN, 0);
                 if(downloadAction == PAUSE_DOWNLOAD) {
                     //this is to track if user taps download pause button from notification bar
                     long downloadID = intent.getLongExtra(DOWNLOAD_ITEM_ID, -1);
                     // Only items still in the downloading list can be paused this way; a finished
                     // item returns null here.
                     IDownloadFileData downloadInfo = getSelectedDownloadItem(downloadID);
                     if(downloadInfo != null) {
                         // Pausing from the notification keeps the item's partial data.
                         downloadInfo.setPauseDownloadFromUI();
                     }
                     else {
                         // No live item has this id, so only the stale notification is removed;
                         // the id is cast to int the same way as when the progress notification
                         // was posted.
                         if(downloadID > -1) {
                             DownloadNotificationHelper.cancel((int)downloadID);
                         }
                     }
                 }
            }
        } catch (Exception e) {

        }
        // The system does not recreate the service after killing it; downloads resume when the
        // service is next created and its database load finishes.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlinks the binder from this instance, since clients may still hold the binder after the
        // service is destroyed.
        mBinder.setService(null);
        mNotificationManager = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The list is a parameter, so callers can resume just the freshly loaded subset. Exceptions
     * are swallowed per item, so one bad entry does not stop the rest from resuming.
     */
    private void resumeAllDownload(ArrayList<IDownloadFileData> downloadsToResume) {
        // Checked before anything else, so with auto-resume off even waiting items are not put
        // back in the queue.
        if (!UserPreferedSettingsInfo.isAutoResumeDownload()) {
            return;
        }

        if (downloadsToResume != null && !downloadsToResume.isEmpty()) {
            boolean isAnyDownloadResumed = false;
            for (int i = 0; i < downloadsToResume.size(); i++) {
                try {
                    IDownloadFileData curFileInfo = downloadsToResume.get(i);

                    if (curFileInfo.ismForcePaused() || curFileInfo.isIsFinished()) {
                        //Dont resume if user using forced pause or file is already downloaded
                        continue;
                    }
                    // Status is compared case-insensitively against the WAITING constant; a null
                    // status goes on to the start logic below.
                    if (curFileInfo.getStrStatus() != null && curFileInfo.getStrStatus().equalsIgnoreCase(IDownloadFileData.WAITING)) {
                        //Waiting items go back to the waiting queue, unless the same file is already queued

                        if (mWaitingDownloadInfoList.isEmpty()) {
                            mWaitingDownloadInfoList.add(curFileInfo);
                        } else {
                            boolean alreadySameFileExists = false;

                            for (IDownloadFileData fileInfo : mWaitingDownloadInfoList) {
                                // Two items count as the same file when their location and file
                                // name, joined together, match ignoring case; the skipped
                                // duplicate keeps its waiting status and is not queued.
                                if ((curFileInfo.getLocation() + curFileInfo.getFileName()).equalsIgnoreCase(fileInfo.getLocation() + fileInfo.getFileName())) {
                                    alreadySameFileExists = true;
                                    break;
                                }
                            }
                            if (!alreadySameFileExists) {
                                mWaitingDownloadInfoList.add(curFileInfo);
                            }
                        }
                        continue;
                    }

                    // A new start happens only for items not already running; the listener is
                    // attached only when startDownload reports success.
                    if (!curFileInfo.isDownloading()) {
                        boolean started = curFileInfo.startDownload();
                        if (started) {
                            curFileInfo.setDownloadStateListner(this);
                            isAnyDownloadResumed = true;
                        }
                    } else {
                        // An item that is already running only needs this service attached again
                        // as its listener.
                        curFileInfo.setDownloadStateListner(this);
                        isAnyDownloadResumed = true;
                    }

                } catch (Exception e) {
                }

            }
            // When nothing ended up running, because every item was paused, finished, waiting or
            // failed to start, one queued item gets the chance to start.
            if (!isAnyDownloadResumed) {
                startAnyWaitingDownloads();
            }
        }
    }

    /**
     * Linear search of the downloading list by id; an id of -1 or less, no match, or an exception
     * during the search all give null.
     */
    private IDownloadFileData getSelectedDownloadItem(long downloadID) {
        IDownloadFileData downloadInfo = null;
        if(downloadID > -1) {
            try {
                for (int i = 0; i < mDownloadingInfoList.size(); i++) {
                    downloadInfo = mDownloadingInfoList.get(i);
                    if (downloadInfo.getId() == downloadID) {
                        return downloadInfo;
                    }
                }
            } catch (Exception e) {}
        }
        return null;
    }

    private void startAnyWaitingDownloads() {
        try {
            // Passing true counts the slot this call would take, so a queued item starts only if
            // it would not exceed the limit.
            if (!canDownloadNow(true)) {
                //If user is already downloading max simultaneous files then ignore this request
                return;
            }
            IDownloadFileData curDownload = null;
            // Items are popped from the end until one whose status is still "Waiting..." turns up.
            // Items whose status changed meanwhile are thrown away from the queue. If the queue
            // runs dry, none of them is started.
            synchronized (mWaitingDownloadInfoList) {
                // Worked case: queue [C, B, A] where A's status has changed and B is still
                // waiting; A is popped and dropped, then B is popped and chosen, and C stays
                // queued.
                int size = mWaitingDownloadInfoList.size();
                if(size > 0) {
                    do {
                        // Guards against popping past the end when every remaining item has a
                        // changed status; curDownload is then null.
                        if (mWaitingDownloadInfoList.isEmpty()) {
                            curDownload = null;
                            break;
                        }
                        curDownload = mWaitingDownloadInfoList.get(size - 1);
                        mWaitingDownloadInfoList.remove(--size);

                    } while (curDownload.getStrStatus() == null || !curDownload.getStrStatus().equalsIgnoreCase(IDownloadFileData.WAITING));
                }
            }

            // Covers items still marked waiting that are not in the queue, such as a duplicate
            // skipped by resumeAllDownload; the list is scanned from the front, which holds the
            // newest items.
            if (curDownload == null) {
                //Nothing queued; start the first downloading item still marked as waiting

                for (IDownloadFileData finalCurDownload : mDownloadingInfoList) {

                    if (finalCurDownload.getStrStatus() != null && finalCurDownload.getStrStatus().equalsIgnoreCase(IDownloadFileData.WAITING)) {
                        // The start runs later on the handler thread, and isDownloading is checked
                        // at that time so an item started in the meantime is not started twice.
                        mServiceHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!finalCurDownload.isDownloading()) {
                                    downloadFile(finalCurDownload);
                                }
                            }
                        });
                        // At most one item is started for each call.
                        break;
                    }
                }
            } else {
                final IDownloadFileData presentDownloadFileData = curDownload;
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!presentDownloadFileData.isDownloading()) {
                            downloadFile(presentDownloadFileData);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }

    }

    /**
     * With a limit of 2: at most 2 items in progress means it always returns true. Otherwise items
     * that are waiting, stopped or finished are skipped, and it returns false only once a third
     * active item is counted. A waiting item offered a slot is skipped too, so forWaitingItem
     * counts it from the start. Any exception, such as a null status, permits the download.
     */
    private boolean canDownloadNow(boolean forWaitingItem) {
        try{
            // Counting only happens when the list holds more entries than the limit; the limit is
            // read from the preferences on every check, so a changed setting applies to the next
            // decision.
            if (mDownloadingInfoList.size() > UserPreferedSettingsInfo.getMaxSimultaneousDownloads()) {
                int downloadingCount = forWaitingItem ? 1 : 0;
                for (int i = 0; i < mDownloadingInfoList.size(); i++) {
                    IDownloadFileData downloadInfo = mDownloadingInfoList.get(i);
                    if (downloadInfo.getStrStatus().equalsIgnoreCase(IDownloadFileData.WAITING)) {
                        continue;
                    } else if (downloadInfo.ismIsStopped()) {
                        continue;
                    } else if (downloadInfo.isIsFinished()) {
                        continue;
                    }
                    downloadingCount++;
                    if (downloadingCount > UserPreferedSettingsInfo.getMaxSimultaneousDownloads()) {
                        return false;
                    }
                }
            }
        }catch (Exception e) {}
        return true;
    }

    private void downloadFile(IDownloadFileData downloadInfo) {
        // The listener is attached before the start so that any state callback the item raises
        // from inside startDownload reaches this service.
        downloadInfo.setDownloadStateListner(this);
        downloadInfo.startDownload();
    }

    /**
     * Returns the live list itself, so callers see the service's current state and any change they
     * make changes that state.
     */
    public ArrayList<IDownloadFileData> getmAllDownloadInfoList() {
        return mAllDownloadInfoList;
    }

    public ArrayList<IDownloadFileData> getmDownloadingInfoList() {
        return mDownloadingInfoList;
    }

    public ArrayList<IDownloadFileData> getmFinishedDownloadInfoList() {
        return mFinishedDownloadInfoList;
    }

    @Override
    public void onDownloadProgressChanged(final IDownloadFileData downloadFileData) {
        // With notifications turned off in the preferences, progress events are ignored
        // completely.
        if (!UserPreferedSettingsInfo.isNotificationEnabled()) {
            return;
        }
        try {
            // Posting moves the notification work onto the handler thread, whatever thread reports
            // the progress.
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        NotificationCompat.Builder notiBuilder = downloadFileData.getNotificationBuilder();

                        String title = "";
                        String message = "";
                        if (downloadFileData.getStrTimeLeft() != null && downloadFileData.getUIProgressStr() != null){
                            // For example, a time left of "2 min" and progress of "5 MB" give the
                            // title "2 min.    Downloaded - 5 MB".
                            title = downloadFileData.getStrTimeLeft() + ".    Downloaded - " + downloadFileData.getUIProgressStr();
                            message =  downloadFileData.getStrTimeLeft() + " " + downloadFileData.getUIProgressStr();
                        }
                        else {
                            title = "Calculating Size";
                            message = "Download starts soon..";
                        }

                        int progress = downloadFileData.getMiProgress();

                        // The item id, cast to int, is used as the notification id; a negative
                        // result posts no notification.
                        int notificationID = (int) downloadFileData.getId();
                        if(notificationID > -1) {
                            if (mNotificationManager == null) {
                                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            }
                            DownloadNotificationHelper.notify(mNotificationManager, downloadFileData.getFileName(), title, message, progress, notificationID, notiBuilder);
                        }

                    } catch (Exception | Error e) {}
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onDownloadFinished(IDownloadFileData downloadFileData) {
        // A finished event for a deleted item only frees a slot: the item is not moved to the
        // finished list and no finished notification is shown.
        if (downloadFileData.isDeleted()) {
            //event due to delete file
            this.startAnyWaitingDownloads();
            return;
        }
        // Moves the item from downloading to finished; the contains check keeps a repeated finish
        // event from adding it twice.
        synchronized (mDownloadingInfoList) {
            mDownloadingInfoList.remove(downloadFileData);
        }
        if(!mFinishedDownloadInfoList.contains(downloadFileData)) {
            synchronized (mFinishedDownloadInfoList) {
                mFinishedDownloadInfoList.add(downloadFileData);
            }
        }
        // Order: finished notice first, then the next queued item, then the UI refresh, so the UI
        // reads lists that already show both changes.
        notifyDownloadFinished(downloadFileData);//for Notification purpose
        startAnyWaitingDownloads();
        notifyUIDataChanged();
    }

    private void notifyDownloadFinished(IDownloadFileData downloadFileData) {
        if (downloadFileData != null && UserPreferedSettingsInfo.isNotificationEnabled()) {
            try {
                final IDownloadFileData fileData = downloadFileData;
                // The item's own notification state is cleared before the finished notice is
                // posted in its place.
                fileData.clearNotification();
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mNotificationManager == null) {
                                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            }
                            DownloadNotificationHelper.notifyFinished(fileData, mNotificationManager);
                        }catch (Exception e) {}
                    }
                });
            } catch (Exception e) {
            }
        }

        if (Utility.isApiLevel28AndBelow() && downloadFileData != null) {
            //Make the downloaded file visible in the gallery

            String filePath = null;
            // A direct link, when present, is used as the file path; otherwise location and name
            // are joined, e.g. "/storage/emulated/0/Download" and "clip.mp4" give
            // "/storage/emulated/0/Download/clip.mp4".
            if(downloadFileData.getDirectLink() != null) {
                filePath = downloadFileData.getDirectLink();
            } else if(downloadFileData.getLocation() != null && downloadFileData.getFileName() != null){
                filePath = downloadFileData.getLocation() + "/" + downloadFileData.getFileName();
            }
            // The gallery is refreshed only for a file that exists on disk; a missing path is
            // skipped silently.
            if(filePath != null && new File(filePath).exists()) {
                final String fileDownloadPath = filePath;
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utility.refreshGallery(new String[]{fileDownloadPath});
                    }
                });
            }
        }
    }

    private void notifyUIDataChanged() {
        try {
            // An exception thrown by the listener is swallowed so it cannot break the finish
            // handling that called this.
            if (mDataRefreshListner != null) {
                mDataRefreshListner.onDBDataRefreshComplete();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDownloadPaused(IDownloadFileData downloadfileinfo) {
        // A paused item keeps its place in the downloading list; only its slot is offered to the
        // queue, and its progress notification is then removed.
        startAnyWaitingDownloads();
        cancelNotification(downloadfileinfo);
    }

    private void cancelNotification(IDownloadFileData downloadFileData) {
        if (downloadFileData != null && UserPreferedSettingsInfo.isNotificationEnabled()) {
            try {
                final IDownloadFileData fileData = downloadFileData;
                fileData.clearNotification();
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the same int cast of the id as the one used to post the progress
                        // notification, so the matching notification is removed.
                        DownloadNotificationHelper.cancel((int)fileData.getId());
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDBStoredDownloadInfo(ArrangedDownloadsData storedData) {
        // A null result, from a failed load or no stored entries, leaves the lists empty but still
        // marks the load as done and notifies the listener.
        if (storedData != null) {
            if (storedData.mAllDownloadFileData != null) {
                mAllDownloadInfoList.addAll(storedData.mAllDownloadFileData);
            }
            if (storedData.mDownloadingInfos != null) {
                mDownloadingInfoList.addAll(storedData.mDownloadingInfos);
                // Only the freshly loaded unfinished items are resumed, not items added while the
                // load was running.
                this.resumeAllDownload(storedData.mDownloadingInfos);
            }
            if (storedData.mFinishedDownloadingInfos != null) {
                mFinishedDownloadInfoList.addAll(storedData.mFinishedDownloadingInfos);
            }
            if (storedData.mDeletedItems != null && !storedData.mDeletedItems.isEmpty()) {
                // Entries marked deleted in the database are handed to a background thread that
                // removes their files and rows.
                clearDownloadsCache(storedData.mDeletedItems);
            }
        }
        // Set before the listener is told, so a listener that queries isFetchedFromDB sees true.
        mIsFetchedFromDatabase = true;

        if (mDataRefreshListner != null) {
            mDataRefreshListner.onDBDataRefreshComplete();
        }
    }

    public void clearDownloadsCache(ArrayList<IDownloadFileData> mDeletedItems) {
        try {
            // The passed list is stored by the thread, not copied, and items are removed from it
            // as the thread works through it.
            if(mCacheClearThread != null && mCacheClearThread.isAlive()) {
                mCacheClearThread.addNewItems(mDeletedItems);
            }
            else {
                mCacheClearThread = new CacheClearThread(mDeletedItems);
                mCacheClearThread.start();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void startBGDownloadService(final DownloadFileData downloadFileData) {
        // Before onCreate the handler is null and the request is dropped; otherwise the list
        // changes run on the handler thread.
        if(mServiceHandler != null) {
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    startDownload(downloadFileData);
                }
            });
        }
    }

    private void startDownload(IDownloadFileData downloadFileData) {
        synchronized (mDownloadingInfoList) {
            // Inserted at index 0 so the newest download appears first in both lists.
            mDownloadingInfoList.add(0, downloadFileData);
        }
        synchronized (mAllDownloadInfoList) {
            mAllDownloadInfoList.add(0, downloadFileData);
        }

        try {
            if (mDataRefreshListner != null) {
                mDataRefreshListner.onDBDataRefreshComplete();
            }
        } catch (Exception e) {
        }

        // The UI is told about the new item before it is started or queued.
        handleDownload(downloadFileData);
    }

    private void handleDownload(IDownloadFileData downloadFileData) {

        // Items that cannot wait start at once regardless of the limit; the others start only if
        // the limit has room.
        if (downloadFileData.cantWait() || canDownloadNow(false)) {
            downloadFile(downloadFileData);
        } else {
            // Marked waiting so startAnyWaitingDownloads accepts it when it is popped from the end
            // of the queue.
            downloadFileData.setStrStatus(IDownloadFileData.WAITING);
            mWaitingDownloadInfoList.add(0, downloadFileData);
        }
    }

    /**
     * Wraps the playlist link in an M3u8 item aimed at the given folder and adds it directly on
     * the caller's thread, not through the handler.
     */
    public void downloadM3u8File(M3u8Link m3u8Link, String filePath) {

        M3u8DownloadFileData tempData = new M3u8DownloadFileData(m3u8Link);
        tempData.setDownloadLocation(filePath);

        startDownload(tempData);
    }

    public void downloadM3u8File(VideoInWebpageData videoInWebpageData, String filePath) {
        M3u8DownloadFileData tempData = new M3u8DownloadFileData(videoInWebpageData);
        tempData.setDownloadLocation(filePath);

        startDownload(tempData);
    }

    public void setDataRefreshListner(IDownloadsDataRefreshListener listner) {
        mDataRefreshListner = listner;
    }

    /**
     * The item leaves the all-items list, and then the finished or unfinished lists depending on
     * its state; the freed slot is then offered to the queue.
     */
    public void onItemDeleted(IDownloadFileData downloadInfo) {
        mAllDownloadInfoList.remove(downloadInfo);
        if (!downloadInfo.isIsFinished()) {
            mDownloadingInfoList.remove(downloadInfo);
        }
        if (downloadInfo.isIsFinished()) {
            mFinishedDownloadInfoList.remove(downloadInfo);
        }
        if (!downloadInfo.isIsFinished()) {
            mWaitingDownloadInfoList.remove(downloadInfo);
        }
        this.startAnyWaitingDownloads();
    }

    /**
     * Lets clients tell whether the database load has completed before they trust that the lists
     * are full.
     */
    public boolean isFetchedFromDB() {
        return mIsFetchedFromDatabase;
    }

    /**
     * Static so the task holds no implicit reference to the service, only the listener passed in.
     */
    private static class DownloadFilesTask extends AsyncTask<Void, Void, ArrangedDownloadsData> {

        private IDownloadsFromSqlliteListener mDatabaseListner;

        private DownloadFilesTask(IDownloadsFromSqlliteListener listner) {
            mDatabaseListner = listner;
        }

        @Override
        protected ArrangedDownloadsData doInBackground(Void... voids) {
            ArrayList<IDownloadFileData> mAllDownloadFileData;
            ArrayList<IDownloadFileData> mDownloadingInfos;
            ArrayList<IDownloadFileData> mFinishedDownloadingInfos;
            ArrayList<IDownloadFileData> mDeletedItems;

            mFinishedDownloadingInfos = new ArrayList<IDownloadFileData>();
            mDownloadingInfos = new ArrayList<IDownloadFileData>();
            mDeletedItems = new ArrayList<IDownloadFileData>();

            try {
                DownloadDataSqliteHelper helper = DownloadDataSqliteHelper.getInstance();
                SQLiteDatabase db = helper.getReadableDatabase();
                // getAllEntries also fills mDeletedItems with the entries marked deleted.
                mAllDownloadFileData = DownloadSQLiteUtility.getAllEntries(db, mDeletedItems);

                IDownloadFileData downloadInfo;
                if (mAllDownloadFileData != null) {
                    for (int i = 0; i < mAllDownloadFileData.size(); i++) {
                        downloadInfo = mAllDownloadFileData.get(i);
                        if (downloadInfo.isIsFinished()) {
                            // A finished entry whose file is gone has its row deleted and is left
                            // out of the finished list, but it stays in mAllDownloadFileData.
                            boolean exists = DownloadSQLiteUtility.isFileExists(downloadInfo);
                            if (exists) {
                                mFinishedDownloadingInfos.add(downloadInfo);
                            } else {
                                DownloadSQLiteUtility.deleteDataFromDB(downloadInfo.getId(), db);
                            }
                        } else {
                            mDownloadingInfos.add(downloadInfo);
                        }
                    }
                }
                else {
                    // A null list from the database yields a null result, which
                    // onDBStoredDownloadInfo treats as nothing stored.
                    return null;
                }
                return new ArrangedDownloadsData(mAllDownloadFileData, mDownloadingInfos, mFinishedDownloadingInfos, mDeletedItems);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrangedDownloadsData arrangedDownloadsData) {
            // Runs on the main thread, so the service fills its lists on the same thread that runs
            // its other callbacks.
            mDatabaseListner.onDBStoredDownloadInfo(arrangedDownloadsData);
        }
    }

    /**
     * Works through a list of deleted items on its own thread, deleting their files or temporary
     * folders and their database rows.
     */
    private static class CacheClearThread extends Thread {

        private final ArrayList<IDownloadFileData> mItemsToDelete;

        public CacheClearThread(ArrayList<IDownloadFileData> items) {
            mItemsToDelete = items;
        }

        @Override
        public void run() {
            try {
                IDownloadFileData tempData;
                DownloadDataSqliteHelper helper = DownloadDataSqliteHelper.getInstance();
                SQLiteDatabase db;
                db = helper.getReadableDatabase();

                int errorCount = 0;

                while(!mItemsToDelete.isEmpty()) {
                    // Stops after 100 failed items and leaves the rest in the list.
                    if(errorCount >= 100) {
                        break;
                    }

                    try {
                        tempData = null;
                        synchronized (mItemsToDelete) {
                            // Removal happens under the list's lock because addNewItems can append
                            // to the same list from another thread.
                            tempData = mItemsToDelete.remove(0);
                        }
                        if (tempData instanceof M3u8DownloadFileData) {
                            M3u8DownloadFileData data = (M3u8DownloadFileData) tempData;
                            String path = null;
                            // For playlist downloads, the temporary folder is deleted when its
                            // path is known, and the row is removed in every case.
                            if (data.mM3u8Link != null) {
                                path = data.mM3u8Link.mTempFolderPath;
                            }
                            if (path != null) {
                                Utility.deleteDirectory(new File(path));
                            }
                            DownloadSQLiteUtility.deleteDataFromDB(data.getId(), db);
                        } else if (tempData instanceof DownloadFileData) {
                            DownloadFileData data = (DownloadFileData) tempData;

                            // The downloaded file itself is deleted from disk only on API 29 and
                            // above; below that only the database row is removed.
                            if(Utility.isApiLevel29AndAbove()) {
                                File file = new File(data.getLocation() + "/" + data.getFileName());
                                file.delete();
                            }
                            DownloadSQLiteUtility.deleteDataFromDB(data.getId(), db);
                        }
                    }catch (Exception e) {
                        // The failed item was already removed from the list, so it is not tried
                        // again; only the failure count grows.
                        errorCount++;
                    }
                }

            } catch (Exception e) {
            }
        }

        public void addNewItems(ArrayList<IDownloadFileData> mDeletedItems) {
            // A null list on either side is ignored; otherwise the items are appended under the
            // same lock the worker thread uses to remove them.
            if(mItemsToDelete != null && mDeletedItems != null) {
                synchronized (mItemsToDelete) {
                    mItemsToDelete.addAll(mDeletedItems);
                }
            }
        }
    }
}
