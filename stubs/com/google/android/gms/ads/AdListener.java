// Stand-in for Google Mobile Ads' AdListener, written for this project; not the vendor's code.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called when a load ends without an ad; with the stand-ins every load ends here. */
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
