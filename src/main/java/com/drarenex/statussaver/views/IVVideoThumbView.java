/*
 * An image view that keeps an identifier string (mUrl) and a thumbnail URI. setBitmapImage posts
 * the bitmap through the view's handler together with the identifier it was loaded for. If the
 * identifier no longer matches mUrl when the post runs, the runnable clears the image instead of
 * showing the bitmap.
 */
package com.drarenex.statussaver.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class IVVideoThumbView extends AppCompatImageView {

    private String mUrl;
    private Uri mThumbUri;



    public IVVideoThumbView(Context context) {
        super(context);
    }

    public IVVideoThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IVVideoThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setmUrl(String mUrl){
        this.mUrl = mUrl;
    }

    /**
     * Returns mUrl if it is set, otherwise the thumbnail URI as a string, or null when both are
     * unset.
     */
    public String getImageUrl(){
        String url = null;
        if (mUrl == null) {
            if (mThumbUri != null) {
                url = mThumbUri.toString();
            }
        }else {
            url = mUrl;
        }
        return  url;
    }


    public void setBitmapImage(Bitmap bitmap,String identifier) {



        // getHandler is null while the view is detached. In that case the bitmap is applied at
        // once on the calling thread, without the identifier check.
        Handler handler = getHandler();
        if(handler!=null) {
            handler.post(new ImageRunnable(bitmap,identifier));
        } else {
            setImageBitmap(bitmap);
        }

    }
    class ImageRunnable implements Runnable {
        private  Bitmap mBitmap;
        private final String mImageUrl;


        ImageRunnable(Bitmap bitmap, final String imageURL) {
            this.mBitmap = bitmap;
            this.mImageUrl = imageURL;
        }


        @Override
        public void run() {

            // show the view once a bitmap is available
            if(mBitmap!=null){
                setVisibility(View.VISIBLE);
            }

            // url not matched
            if ((mImageUrl != null&&mUrl!=null) && !mImageUrl.equals(mUrl)) {
                setImageBitmap(null);
                return;
            }

            // image set
            setImageBitmap(mBitmap);

        }
    }

    public Uri getThumbUri() {
        return mThumbUri;
    }

    public void setmUri(Uri mUri) {
        this.mThumbUri = mUri;
    }


    public String getOnlyUrl(){
        return mUrl;
    }
}
