/*
 * Splash screen that starts the player-config download through AppConfig.downloadPlayerConfig,
 * with itself as the listener, and also starts VideoDownloadService. The success callback moves to
 * the UI thread and opens the main activity once, then closes the splash. The error callback shows
 * a Retry/Cancel dialog if the screen is in the foreground. Otherwise it records the error so that
 * onResume fetches again. Three flags carry state between the lifecycle methods and the listener
 * callbacks, and every write to them from the callbacks is posted to the UI thread.
 */
package com.drarenex.statussaver;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.drarenex.statussaver.config.entity.AppConfig;
import com.drarenex.statussaver.config.listener.IConfigDownloadListener;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.StartActivityUtility;

public class SplashscreenActivity extends AppCompatActivity implements IConfigDownloadListener {

    /**
     * Set once the main activity has been launched. It stops a repeated completion callback from
     * launching it twice, and stops onResume from refetching afterwards.
     */
    private boolean mActivityLaunched;
    /**
     * True between onResume and onPause. It decides whether an error dialog can be shown now or
     * must wait.
     */
    private boolean mIsRunning;
    /**
     * Records a failed fetch that arrived while the screen was paused, so that the next onResume
     * starts a new one.
     */
    private boolean mIsErrorWhileInBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        // The config request starts before the service. Its outcome arrives later through
        // onConfigDownloadComplete or onConfigDownloadError.
        AppConfig.downloadPlayerConfig(this);
        startBGVideoDownloadService();
    }

    private void startBGVideoDownloadService() {
        try {
            Intent downloadIntent = new Intent();
            downloadIntent.setClass(this, VideoDownloadService.class);
            // Started with no extras, unlike the start from the connectivity receiver, which adds
            // the resume flag.
            startService(downloadIntent);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsRunning = true;
        // Refetch only when an error was deferred and the main activity is not yet open. For
        // example, an error while backgrounded sets the flag, and coming back here fetches again
        // and clears it.
        if (!mActivityLaunched && mIsErrorWhileInBackground) {
            AppConfig.downloadPlayerConfig(this);
            mIsErrorWhileInBackground = false;
        }
    }

    @Override
    protected void onPause() {
        mIsRunning = false;
        super.onPause();
    }

    @Override
    public void onConfigDownloadComplete() {
        // Posting to the UI thread keeps the flag checks, the launch and finish on the main
        // thread, whatever thread calls this listener.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mActivityLaunched) {
                    mActivityLaunched = true;
                    StartActivityUtility.launchMainActivity(SplashscreenActivity.this);
                    // Finishing removes the splash from the back stack once the main activity is
                    // started.
                    finish();
                }
            }
        });
    }

    @Override
    public void onConfigDownloadError() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsRunning) {
                    String errMsg;
                    // The message depends on connectivity. With no network the user is asked to
                    // connect; with a network the server is blamed.
                    if (!NetworkUtility.isOnline(StatusViewerApplication.getContext())) {
                        errMsg = "This app requires network to function properly. Please connect to network and retry";
                    } else {
                        errMsg = "Seems like server might be busy. Please retry";
                    }
                    new AlertDialog.Builder(SplashscreenActivity.this).setTitle("Initialization error ").setMessage(errMsg)
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Retry starts a new fetch with this activity as listener, so
                                    // a second failure shows a fresh dialog.
                                    AppConfig.downloadPlayerConfig(SplashscreenActivity.this);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    // No dialog can be shown while paused, so the error is left for onResume to
                    // retry.
                    mIsErrorWhileInBackground = true;
                }
            }
        });
    }
}
