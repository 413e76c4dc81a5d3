package com.drarenex.statussaver;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.adapters.LiveVideoMultipleLinkAdapter;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.utils.StartActivityUtility;

/**
 * Landing screen of an incoming "mmsh" link (StartActivityUtility.isPlayingIntentReceived): the
 * link rows of LiveVideoMultipleLinkAdapter (with the native ad row when the config allows it)
 * above the in-house ad where the config's screen flags allow it. A row hands the link, data and
 * extras unchanged, to the loading screen that decodes it; the screen stays, so another row can be
 * tried after coming back.
 */
public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        LiveVideoMultipleLinkAdapter adapter = new LiveVideoMultipleLinkAdapter(this);
        RecyclerView linkList = findViewById(R.id.rv_live_video_links);
        linkList.setLayoutManager(new LinearLayoutManager(this));
        linkList.setAdapter(adapter);
        // The native ad row is added only when the config allows it.
        if (DownloaderConfigInfo.isShowNativeAdInRecycleView()) {
            loadNativeAdvancedAd(adapter);
        }
        addInHouseAd();
    }

    @Override
    public void onClick(View view) {
        // The clicked view is not inspected: every row forwards this screen's own intent. This
        // screen is not finished, so the user can come back and try another row.
        StartActivityUtility.launchLiveLoadingActivity(this, getIntent());
    }
}
