/*
 * Fetches thumbnails for views on a background thread, holding the views through weak references
 * in a stack that is served newest first. Each live view's URL is looked up in the stored cache
 * under its hash, and otherwise fetched through VideoThumbStore. The bitmap goes to the view only
 * if its URL is unchanged, and is added to VideoThumbStore either way. A budget of 15 items,
 * topped up slightly by download, bounds the loop; afterwards the thread passes itself to
 * VideoThumbStore.clearThreadVariable.
 */
package com.drarenex.statussaver.threads;

import android.graphics.Bitmap;

import com.drarenex.statussaver.cache.VideoThumbStore;
import com.drarenex.statussaver.views.IVVideoThumbView;

import java.lang.ref.WeakReference;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoThumbFromNetThread extends Thread {
    private Stack<WeakReference<IVVideoThumbView>> mStack;
    /**
     * Every download call overwrites this flag, so the newest caller's choice applies to all later
     * fetches.
     */
    private boolean mCache;
    private static final int MAX_COUNT = 15;
    private final AtomicInteger maxDownload = new AtomicInteger();

    public VideoThumbFromNetThread(IVVideoThumbView iBitmapImage, boolean isCache) {
        mStack = new Stack<>();
        if (iBitmapImage != null) {
            mStack.add(new WeakReference<IVVideoThumbView>(iBitmapImage));
        }
        maxDownload.set(MAX_COUNT);
        mCache = isCache;
    }

    @Override
    public void run() {
        // Popping the stack gives the most recently added views first.
        while (mStack != null && !mStack.isEmpty() && maxDownload.get() > 0) {
            String url = null;
            Bitmap bitmap = null;
            try {
                WeakReference<IVVideoThumbView> weakReference = mStack.pop();
                // Views already garbage-collected are skipped but still use up one unit of budget.
                IVVideoThumbView recentView = weakReference.get();

                if (recentView != null) {
                    url = recentView.getOnlyUrl();
                    if (url != null) {
                        String key = "" + url.hashCode();
                        bitmap = VideoThumbStore.getStoredBitmap(key, "imagecache");
                        if (bitmap != null) {
                            String checkUrl = recentView.getOnlyUrl();
                            // The view may have been rebound to another URL in the meantime, so
                            // the bitmap is set only when the URL still matches.
                            if (checkUrl != null && url.equalsIgnoreCase(checkUrl)) {
                                recentView.setBitmapImage(bitmap, url);
                            }
                            VideoThumbStore.addImage(url, bitmap);
                        } else {
                            bitmap = VideoThumbStore.getImageFromUrl(url, mCache);
                            String checkUrl = recentView.getOnlyUrl();
                            if (recentView != null) {
                                if (checkUrl != null && url.equalsIgnoreCase(checkUrl)) {
                                    recentView.setBitmapImage(bitmap, url);
                                }
                                VideoThumbStore.addImage(url, bitmap);
                            }

                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            maxDownload.decrementAndGet();
        }
        VideoThumbStore.clearThreadVariable(this);

    }

    public void download(IVVideoThumbView item, boolean isCache) {

        mCache = isCache;
        try {
            if (mStack != null) {
                // Past 15 pending entries the backlog is dropped before the new one is added.
                if (mStack.size() > MAX_COUNT) {
                    mStack.clear();
                }
                mStack.add(new WeakReference<IVVideoThumbView>(item));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The budget rises by one only while it is below 5: at 3 it becomes 4, while at 10 it
        // stays 10.
        if (maxDownload.get() < 5) {
            maxDownload.incrementAndGet();
        }
    }
}
