/*
 * Shows one kind of saved status media, images or videos, in a two-column grid, chosen by the
 * "typeofmedia" intent extra. onCreate reads that extra to set the title and mIsWhatsAppImage,
 * then builds the adapter. It starts loading at once, except on API 29 and above without read
 * permission, where it asks for permission and loads from onRequestPermissionsResult once it is
 * granted. The list is fetched through MediaUtility on a background task, which then fills the
 * adapter, hides the progress bar and shows an empty-state message. Back and the up arrow both go
 * through handleBackButton, which either finishes at once or sets mIsActivityFinishing so the ad
 * callback finishes the activity later.
 */
package com.drarenex.statussaver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.material.snackbar.Snackbar;
import com.drarenex.statussaver.adapters.StatusViewedRecyclerViewAdapter;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.player.entity.StatusInfo;
import com.drarenex.statussaver.utils.MediaUtility;
import com.drarenex.statussaver.utils.PermissionUtility;
import com.drarenex.statussaver.utils.StartActivityUtility;
import com.drarenex.statussaver.utils.Utility;

import java.util.ArrayList;

public class WhatsAppMediaDisplayActivity extends BaseActivity {

    /**
     * Empty-state text the task shows when the fetched list is null or empty; its wording depends
     * on permission and media kind.
     */
    private TextView mNoWhatsAppMedia;
    /**
     * True only when the extra equals "WhatsApp Images" ignoring case; every other non-null extra
     * is treated as videos, and this flag picks the matching empty message.
     */
    private boolean mIsWhatsAppImage;
    /**
     * Set when back was pressed and an interstitial was shown instead of closing, so the ad
     * callbacks below know to finish the activity.
     */
    private boolean mIsActivityFinishing;
    private StatusViewedRecyclerViewAdapter mStatusAdapter;
    private View mProgressBar;
    /**
     * Passed to loadAdMobInterstitialAd; it finishes the activity that was waiting on the ad and
     * clears the ad once it has been used.
     */
    private FullScreenContentCallback mFullscreenAdCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Closing waits until the ad is gone, so the activity does not finish underneath a
            // visible ad.
            if (mIsActivityFinishing){
                finish();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // The ad is cleared whether or not it could be shown, so each loaded interstitial is
            // offered at most once. A pending finish happens now, as no dismiss will come.
            clearInterstitialAd();
            if (mIsActivityFinishing){
                finish();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Cleared as soon as it appears, so the same loaded interstitial is not shown a second
            // time.
            clearInterstitialAd();
        }
    };


    @Override
    public void onBackPressed() {
        handleBackButton();
    }

    /**
     * When showInterstitial returns false the activity closes at once; otherwise closing is
     * deferred to mFullscreenAdCallback through the flag.
     */
    private void handleBackButton(){
        if (!showInterstitial()){
            finish();
        }else {
            mIsActivityFinishing = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsapp_media_display);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        mNoWhatsAppMedia = findViewById(R.id.txt_no_whatsapp_media);

        // This extra drives the title, the image flag and, through loadWhatsAppData, what
        // MediaUtility fetches.
        String extra = getIntent().getStringExtra("typeofmedia");

        // Without the extra there is nothing to list, so the activity closes; the return skips the
        // adapter, loading and ad setup.
        if (extra == null){
            finish();
            return;
        }else if (extra.equalsIgnoreCase("WhatsApp Images")){
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.whatsapp_images);
            }

            mIsWhatsAppImage = true;
        }else {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.whats_app_videos);
            }
        }

        mProgressBar = findViewById(R.id.progressBar);
        RecyclerView recyclerView = findViewById(R.id.recycle_view_whats_app_media);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        mStatusAdapter = new StatusViewedRecyclerViewAdapter(WhatsAppMediaDisplayActivity.this);
        // The adapter is configured before it is attached; the type and the files flag are passed
        // on for it to use.
        mStatusAdapter.setType(StatusInfo.ACTIVITY_TYPE_EXCEEDED_DATA);
        mStatusAdapter.setIsWhatsAppFiles(true);
        recyclerView.setAdapter(mStatusAdapter);


        // Only API 29 and above checks read permission first; when a request is made, loading is
        // left to onRequestPermissionsResult.
        if (Utility.isApiLevel29AndAbove()){
            if (!PermissionUtility.hasReadSDCardPermission(WhatsAppMediaDisplayActivity.this)){
                PermissionUtility.requestReadSDCardPermission(WhatsAppMediaDisplayActivity.this, true);
            }else{
                loadWhatsAppData();
            }
        }else {
            loadWhatsAppData();
        }

        loadAdMobBannerAds();

        // Any interstitial already held is cleared before a new one is loaded with this activity's
        // callback.
        if (DownloaderConfigInfo.isShowInterstitialInWhatsappMedia()){
            clearInterstitialAd();
            loadAdMobInterstitialAd(mFullscreenAdCallback, "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        }
    }

    /**
     * The extra is read again from the intent each time; every call starts a new task, and the
     * task repaints the shared adapter when it finishes.
     */
    private void loadWhatsAppData(){
        String extra = getIntent().getStringExtra("typeofmedia");
        new WhatsAppMediaDownloadTask(this, mStatusAdapter,
                extra, mProgressBar, mNoWhatsAppMedia, mIsWhatsAppImage).execute();
    }

    /**
     * Static, so it keeps no implicit reference to the activity; the context and views it needs
     * come in through the constructor.
     */
    private static class WhatsAppMediaDownloadTask extends AsyncTask<Void, Void, ArrayList<StatusInfo>> {

        private final StatusViewedRecyclerViewAdapter mStatusAdapter;
        /**
         * Not final, so onPostExecute can drop it after use, like mProgressBar.
         */
        private Context mContext;
        private final String mExtra;
        private View mProgressBar;
        private final TextView mNoWhatsAppMedia;
        private final boolean mIsImage;


        public WhatsAppMediaDownloadTask(Context context, StatusViewedRecyclerViewAdapter statusAdapter,
                                         String extra, View progressBar, TextView noWhatsAppMedia,
                                         boolean isWhatsAppImage){

            mStatusAdapter = statusAdapter;
            mContext = context;
            mExtra = extra;
            mProgressBar = progressBar;
            mNoWhatsAppMedia = noWhatsAppMedia;
            mIsImage = isWhatsAppImage;

        }


        @Override
        protected ArrayList<StatusInfo> doInBackground(Void... params) {
            // Runs off the main thread; the result may be null or empty, and onPostExecute handles
            // both.
            return MediaUtility.getWhatsAppMedia(mContext, mExtra);
        }

        @Override
        protected void onPostExecute(ArrayList<StatusInfo> statusInfoList) {
            mStatusAdapter.setData(statusInfoList);
            mStatusAdapter.notifyDataSetChanged();
            mProgressBar.setVisibility(View.GONE);
            // The task drops its references to the progress bar and the context once it is done,
            // keeping only a local copy for the permission check below.
            mProgressBar = null;
            Context context = mContext;
            mContext = null;

            if (mNoWhatsAppMedia != null){
                // The empty message appears for an empty list and for null (folder not found or
                // not readable).
                if (statusInfoList == null || statusInfoList.size() == 0){
                    mNoWhatsAppMedia.setVisibility(View.VISIBLE);

                    // The cast holds because loadWhatsAppData passes the activity itself; a
                    // missing permission takes priority over a plain "nothing found" message.
                    if (!PermissionUtility.hasReadSDCardPermission((Activity) context)){
                        mNoWhatsAppMedia.setText(R.string.please_give_read_permission);
                    }else if (mIsImage) {
                        mNoWhatsAppMedia.setText(R.string.no_whatsapp_image_found);
                    }else {
                        mNoWhatsAppMedia.setText(R.string.no_whatsapp_videos_found);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow follows the same path as back, so it may also wait for an interstitial; the
        // item is still passed to super.
        if (id == android.R.id.home) {
            handleBackButton();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only when the status viewer returns with "statusinfochanged" set to true; the
        // progress bar is shown again because the previous task hid it.
        if (requestCode == StartActivityUtility.STATUS_VIEW && data != null && data.getBooleanExtra("statusinfochanged", false)){
            mProgressBar.setVisibility(View.VISIBLE);
            loadWhatsAppData();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionsArray, int[] grantResults) {

        // Both request codes are handled the same way, since either one unlocks loading.
        if (requestCode == PermissionUtility.READ_VIDEO_PERMISSION_REQUEST_CODE || requestCode == PermissionUtility.READ_EXTERNALSTORAGE_PERMISSION_REQUEST_CODE) {

            // An empty result array, as from a cancelled request, counts as a denial.
            if (grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                // On API 29 and above a denial gives a long Snackbar anchored to the banner
                // placeholder view; below that level nothing is shown.
                if (Utility.isApiLevel29AndAbove()){
                    View view = this.findViewById(R.id.ll_admob_banner_ad_placeholder);
                    Snackbar.make(view, getString(R.string.app_required_read_stoage_permission),
                            Snackbar.LENGTH_LONG).setAction("Give permission", null).show();
                }

            } else {

                // Permission granted: the list loads now because onCreate skipped it.
                loadWhatsAppData();

            }

        }
    }
}
