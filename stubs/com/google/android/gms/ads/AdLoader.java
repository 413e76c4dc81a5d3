// Stand-in for Google Mobile Ads' AdLoader, written for this project; not the vendor's code.
// No native ad is ever served: each load reports a LoadAdError to the AdListener, on the main
// looper after loadAd returns, as the real loader answers asynchronously.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final AdListener mAdListener;

    private AdLoader(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = mAdListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(
                    new LoadAdError(3, "No ad: ads are not available in this build", "com.google.android.gms.ads.stub")));
        }
    }

    public static class Builder {

        private AdListener mAdListener;

        /**
         * Both arguments are ignored here; the SDK's builder keeps them to load from that ad unit.
         */
        public Builder(Context context, String adUnitId) {
        }

        /** No native ad ever arrives, so the listener is not kept. */
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mAdListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(mAdListener);
        }
    }
}
