/*
 * Loads a bitmap for a media path in the background and sets it on a thumbnail view when done.
 * doInBackground checks one of two in-memory caches, chosen by the status-viewer flag. On a miss
 * it decodes the file itself for .jpg, .png or .jpeg paths, or builds a video thumbnail for any
 * other path, and stores the new bitmap in that same cache. onPostExecute hides an optional
 * progress view and sets the bitmap only on a view whose current URL still matches the one loaded.
 */
package com.drarenex.statussaver.threads;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;

import com.drarenex.statussaver.cache.VideoThumbStore;
import com.drarenex.statussaver.cache.VideoThumbUtility;
import com.drarenex.statussaver.views.IVVideoThumbView;
import com.drarenex.statussaver.views.PinchIVVideoThumbView;

public class ImageLoadAsynkTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Each constructor fills only one of these holders. Both are set on the constructing thread
     * and read in onPostExecute, and a ThreadLocal returns null on any thread that did not set it.
     */
    private final ThreadLocal<IVVideoThumbView> mImageView = new ThreadLocal<>();
    private final ThreadLocal<PinchIVVideoThumbView> mPinchImageView = new ThreadLocal<>();
    private View mProgressView;
    private final boolean mIsStatusViewer;
    /**
     * The path that was loaded, kept for the match check in onPostExecute.
     */
    private String mBitmapUrl;
    /**
     * Target size passed to the file-system decoders; the video thumbnail branch does not use it.
     */
    private int mSize;
    public ImageLoadAsynkTask(IVVideoThumbView imageView,boolean isStatusViewer, int size) {
        mImageView.set(imageView);
        mIsStatusViewer=isStatusViewer;
        mSize=size;
    }
    public ImageLoadAsynkTask(PinchIVVideoThumbView imageView,boolean isStatusViewer,int size) {
        mPinchImageView.set(imageView);
        mIsStatusViewer=isStatusViewer;
        mSize=size;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        if(strings==null)
        {
            return null;
        }
        String imageUrl=strings[0];
        mBitmapUrl=imageUrl;
        Bitmap bitmap=null;
        if(imageUrl!=null)
        {
            if(mIsStatusViewer)
            {
                bitmap = VideoThumbUtility.getStatusImgCacheBitmap(imageUrl);
            }
            else {
                bitmap = VideoThumbUtility.getCacheBitmap(imageUrl);
            }
            // A recycled bitmap cannot be drawn, so a cached one that has been recycled is treated
            // as a miss and loaded again.
            if(bitmap!=null && !bitmap.isRecycled())
            {
                return bitmap;
            }
            else if(imageUrl.endsWith(".jpg")||imageUrl.endsWith(".png")||imageUrl.endsWith(".jpeg"))
            {
                if(mIsStatusViewer)
                {
                    bitmap=VideoThumbStore.getFileSystemStatusImage(imageUrl,mSize);
                }
                else
                {
                    bitmap=VideoThumbStore.getFileSystemImage(imageUrl,mSize);
                }
            }
            else {
                // MINI_KIND asks the platform for a small video-frame thumbnail; it returns null
                // when no frame can be read, and then nothing is cached.
                bitmap = ThumbnailUtils.createVideoThumbnail(imageUrl,
                        MediaStore.Video.Thumbnails.MINI_KIND);
            }
        }
        if(bitmap!=null) {
            if(mIsStatusViewer)
            {
                VideoThumbUtility.setStatusBitmapCache(imageUrl, bitmap);
            }
            else {
                VideoThumbUtility.setBitmap(imageUrl, bitmap);
            }
        }
        return bitmap;
    }
    @Override
    protected void onPostExecute(Bitmap result) {
        try{
            if(mProgressView!=null)
            {
                mProgressView.setVisibility(View.GONE);
                mProgressView=null;
            }
            if (mImageView != null) {
                IVVideoThumbView ivVideoThumbView = mImageView.get();
                if(ivVideoThumbView!=null) {
                    String bitMapUrl = ivVideoThumbView.getImageUrl();
                    // Compares the view's current URL with the loaded one, ignoring case, so a
                    // bitmap for a path the view no longer shows is not applied.
                    if (bitMapUrl != null && bitMapUrl.equalsIgnoreCase(mBitmapUrl)) {
                        ivVideoThumbView.setImageBitmap(result);
                    }
                }
            }
            if(mPinchImageView!=null)
            {
                PinchIVVideoThumbView pinchIVVideoThumbView=mPinchImageView.get();
                if(pinchIVVideoThumbView!=null) {
                    String bitMapUrl = pinchIVVideoThumbView.getBitMapUrl();
                    if (bitMapUrl != null && bitMapUrl.equalsIgnoreCase(mBitmapUrl)) {
                        pinchIVVideoThumbView.setImageBitmap(result);
                    }
                }
            }
        }catch (Exception e){}
    }

    /**
     * Optional; set it before execute so onPostExecute can hide it. The reference is dropped once
     * the view is hidden.
     */
    public void setProgressBar(View progressView) {
        mProgressView=progressView;
    }
}
