package com.drarenex.statussaver.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.drarenex.statussaver.R;

/**
 * Creates banner ad views in a screen's placeholder and fills the native ad layout ad_unified.
 */
public class AdMobAdsUtility {

    // A placeholder unit id, like the interstitial and native ones the callers pass.
    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Adds a banner to the activity's banner placeholder; returns null when the current layout
     * has no placeholder, so that screen shows no banner.
     */
    public static AdView getAdMobView(Activity activity) {
        LinearLayout placeholder = activity.findViewById(R.id.ll_admob_banner_ad_placeholder);
        // Screens whose layout lacks the placeholder get null and must handle it.
        if (placeholder == null) {
            return null;
        }
        return getAdMobView(activity, placeholder);
    }

    /**
     * Adds a banner to the given parent and returns it; the caller loads it.
     */
    public static AdView getAdMobView(Activity activity, LinearLayout parent) {
        AdView adView = new AdView(activity);
        // Unit id and size must be set before the caller loads the ad.
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);
        // WRAP_CONTENT lets the banner take the fixed size of AdSize.BANNER.
        parent.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return adView;
    }

    /**
     * Binds the ad's headline, body, call to action and icon to the views of ad_unified and
     * registers them with the ad view; the optional assets the ad lacks are hidden.
     */
    public static void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        TextView headlineView = adView.findViewById(R.id.ad_headline);
        TextView bodyView = adView.findViewById(R.id.ad_body);
        Button callToActionView = adView.findViewById(R.id.ad_call_to_action);
        ImageView iconView = adView.findViewById(R.id.ad_app_icon);
        // Asset views are registered with the ad view so the SDK can attribute clicks and
        // impressions to them.
        adView.setHeadlineView(headlineView);
        adView.setBodyView(bodyView);
        adView.setCallToActionView(callToActionView);
        adView.setIconView(iconView);

        // The headline is set without a null check. The body and call to action are checked
        // because an ad may lack them.
        headlineView.setText(nativeAd.getHeadline());
        if (nativeAd.getBody() == null) {
            // INVISIBLE keeps the body's space so the layout does not shift. The missing icon
            // below uses GONE and frees its space.
            bodyView.setVisibility(View.INVISIBLE);
        } else {
            bodyView.setText(nativeAd.getBody());
            bodyView.setVisibility(View.VISIBLE);
        }
        if (nativeAd.getCallToAction() == null) {
            callToActionView.setVisibility(View.INVISIBLE);
        } else {
            callToActionView.setText(nativeAd.getCallToAction());
            callToActionView.setVisibility(View.VISIBLE);
        }
        if (nativeAd.getIcon() == null) {
            iconView.setVisibility(View.GONE);
        } else {
            // The ad's icon is an image wrapper, so its drawable is taken.
            iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        }
        // Called last, once every asset view is registered and filled, so the SDK binds the final
        // views.
        adView.setNativeAd(nativeAd);
    }
}
