// Stand-in for Google Mobile Ads' FullScreenContentCallback, written for this project; not the
// vendor's code. No full-screen ad is ever shown, so the stand-ins never call it.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
