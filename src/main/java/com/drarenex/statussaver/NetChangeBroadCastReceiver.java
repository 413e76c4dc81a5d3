/*
 * Starts VideoDownloadService with its resume flag whenever a connectivity broadcast finds the
 * active network connected. A public one-shot flag lets the owner have the next broadcast skipped.
 */
package com.drarenex.statussaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetChangeBroadCastReceiver extends BroadcastReceiver {
    /**
     * One-shot switch set from outside this class. When it is true, the next broadcast is
     * swallowed and the flag cleared, so only a single event is skipped.
     */
    public boolean doNotFire;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (doNotFire) {
            // ignore this one event only
            doNotFire = false;
            return;
        }
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = null;
            // getSystemService can return null. netInfo then stays null and no service is started.
            if (conMgr != null) {
                netInfo = conMgr.getActiveNetworkInfo();
            }

            // Only a connected active network starts the service. A broadcast for a lost or absent
            // network does nothing here.
            if (netInfo != null && netInfo.isConnected()) {
                Intent downloadIntent = new Intent();
                downloadIntent.setClass(context, VideoDownloadService.class);
                downloadIntent.putExtra(VideoDownloadService.NETWORK_AVAILABLE_RESUME_DOWNLOAD, true);
                context.startService(downloadIntent);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

}
