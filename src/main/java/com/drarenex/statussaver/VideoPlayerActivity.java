package com.drarenex.statussaver;

import android.os.Bundle;

import com.drarenex.statussaver.utils.StartActivityUtility;

/**
 * Landing screen of an incoming "mmsh" link (StartActivityUtility.isPlayingIntentReceived): shows
 * the in-house ad where the config's screen flags allow it and hands the link, data and extras
 * unchanged, to the loading screen that decodes it.
 */
public class VideoPlayerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        addInHouseAd();
        StartActivityUtility.launchLiveLoadingActivity(this, getIntent());
        finish();
    }
}
