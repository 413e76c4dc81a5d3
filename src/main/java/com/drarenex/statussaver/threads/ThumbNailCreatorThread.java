/*
 * Builds video thumbnails on a background thread for views waiting in a stack, taking the newest
 * request first. Each view's file URL, or else its content Uri, serves as the key. A bitmap stored
 * under the key's hash is reused; otherwise one is made from the file path and cached, or on
 * Android Q and later loaded through the content resolver. The result, even when null, goes to the
 * view and to VideoThumbUtility. A run ends after ten entries, when the stack empties or after
 * stopThread, and then calls VideoThumbUtility.stopThead.
 */
package com.drarenex.statussaver.threads;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.cache.VideoThumbStore;
import com.drarenex.statussaver.cache.VideoThumbUtility;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.views.IVVideoThumbView;

import java.io.IOException;
import java.util.Stack;

public class ThumbNailCreatorThread extends Thread {
    private Stack<IVVideoThumbView> mDownloadList;
    /**
     * Volatile so that a stopThread call from another thread is seen by the loop check.
     */
    private volatile boolean mStopped;
    public static final String VIDEO_THUMB_IMAGES = "VideoThumbImages";
    /**
     * Per-run budget that drops for every popped entry, null ones included; addItem never raises
     * it.
     */
    private int mAtmost = 10;

    public ThumbNailCreatorThread(IVVideoThumbView iBitmapImage) {
        // A null first view leaves the list null, so addItem ignores every item and run ends at
        // once through the outer catch.
        if (iBitmapImage != null) {
            mDownloadList = new Stack<>();
            mDownloadList.push(iBitmapImage);
        }
    }

    @Override
    public void run() {
        // Popping the stack gives the most recently added views first.
        try {
            String url = null;
            while (!mDownloadList.isEmpty() && (mAtmost > 0) && !mStopped) {
                Bitmap bitmap = null;
                Uri imageUri = null;
                IVVideoThumbView recentView = mDownloadList.pop();
                if (recentView != null) {
                    try {
                        url = recentView.getOnlyUrl();
                        imageUri = recentView.getThumbUri();
                        String url_str = null;
                        if (imageUri != null) {
                            url_str = imageUri.toString();
                        }
                        // A file URL takes precedence over the Uri when a view has both.
                        if (url != null) {
                            url_str = url;
                        }
                        if (url_str == null) {
                            // This leaves the whole loop, so views still queued are not handled in
                            // this run.
                            break;
                        }
                        int hashCode = url_str.hashCode();
                        bitmap = VideoThumbStore.getStoredBitmap(String.valueOf(hashCode), VIDEO_THUMB_IMAGES);
                        if (bitmap == null) {
                            if (url != null) {
                                bitmap = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MINI_KIND);
                                if (bitmap != null) {
                                    byte[] bData = NetworkUtility.getBytesFromBitmap(bitmap);
                                    NetworkUtility.cacheFile(url, bData, VIDEO_THUMB_IMAGES);
                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Context ctx = StatusViewerApplication.getContext();
                                bitmap = getThumbVideo(ctx, imageUri);
                            }
                        }
                        recentView.setBitmapImage(bitmap, url_str);
                        VideoThumbUtility.setBitmap(url_str, bitmap);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                }
                mAtmost--;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        VideoThumbUtility.stopThead();
    }

    private Bitmap getThumbVideo(Context context, Uri videoUri) throws IOException {
        return context.getContentResolver().loadThumbnail(
                videoUri, new Size(640, 480), null);
    }


    public void addItem(IVVideoThumbView item) {
        // More than 100 pending views are all dropped before the new one is added.
        if(mDownloadList != null && mDownloadList.size() > 100){
            mDownloadList.clear();
        }
        if (mDownloadList == null || item == null) {
            return;
        }
        // A view requested again is moved to the top, so it is served next.
        if (mDownloadList.contains(item)) {
            mDownloadList.remove(item);
        }
        mDownloadList.push(item);
    }
    public void stopThread(){
        mStopped = true;
    }
}
