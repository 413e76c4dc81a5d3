/*
 * Gives the app's activities shared behaviour: AdMob banner, interstitial and native ads tied to
 * the activity lifecycle, an in-house ad read from configuration, update and rate dialogs, and a
 * connectivity receiver. onResume marks the activity as in the foreground and runs a package-name
 * check. For MainBottomBarActivity and WebBrowserActivity it also registers the receiver, which
 * onStop unregisters. mActivityRunningInFG gates showInterstitial and handleAppUpdate, and
 * mIsActivityDestroyed stops late callbacks from storing ads or opening dialogs. Interstitials
 * follow a load-then-show-once order: loadAdMobInterstitialAd fills mInterstitialAd asynchronously
 * and showInterstitial uses it up.
 */
package com.drarenex.statussaver;

import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.drarenex.statussaver.adapters.LiveVideoMultipleLinkAdapter;
import com.drarenex.statussaver.ads.AdvertisementInfo;
import com.drarenex.statussaver.cache.VideoThumbUtility;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.config.entity.AppBuildInfo;
import com.drarenex.statussaver.utils.AdMobAdsUtility;
import com.drarenex.statussaver.utils.PreferenceUtility;
import com.drarenex.statussaver.utils.StartActivityUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.views.IVVideoThumbView;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Decimal values used as masks against AdvertisementInfo.whichScreen in addInHouseAd. For
	 * example, whichScreen 11 (binary 1011) passes the test for 1, and for 10 (1011 & 1010 =
	 * 1010), but not for 100 (binary 1100100, which gives 0), so the in-house ad appears on the
	 * main and player screens but not the browser.
	 */
	public static final int NAV_MAIN_ACTIVITY_SHOWAD = 1;
	private static final int VIDEO_PLAYER_SHOWAD = 10;
	private static final int WEB_BROWSERSHOWAD = 100;
	/**
	 * True between onResume and onPause; showInterstitial and handleAppUpdate do nothing while it
	 * is false.
	 */
	protected boolean mActivityRunningInFG;
	private AdView mAdMobBannerAdView;
	/**
	 * Latest native ad; a replaced ad is destroyed in the load callback and the last one in
	 * onDestroy.
	 */
	private NativeAd mNativeAds;
	/**
	 * Loaded interstitial waiting to be shown; set by InterstitialAdListener and cleared after one
	 * show, on load failure or by clearInterstitialAd.
	 */
	private InterstitialAd mInterstitialAd;
	private AlertDialog mUpadteDialogShowning;
	/**
	 * Set in onResume only for the two receiver-owning activity types and never reset, so onStop
	 * unregisters only for them.
	 */
	private boolean mRegisteredForBroadcast;
	/**
	 * Set in onDestroy so that ad and dialog callbacks arriving afterwards leave the activity
	 * alone.
	 */
	private boolean mIsActivityDestroyed;
	/**
	 * Non-null only while a receiver is registered; it also guards against registering twice.
	 */
	private NetChangeBroadCastReceiver mNetChangeReceiver;

	@Override
	protected void onResume()
	{
		super.onResume();

		if(mAdMobBannerAdView !=null)
		{
			mAdMobBannerAdView.resume();
		}
		mActivityRunningInFG = true;
		isGenuineApp();
		// Only these two activity types listen for connectivity changes; onStop undoes this
		// registration.
		if(this instanceof MainBottomBarActivity || this instanceof WebBrowserActivity)
        {
            mRegisteredForBroadcast = true;
            registerForNetworkBroadCast();
        }
	}

    private void registerForNetworkBroadCast()
    {
        try
        {
            // Already registered and not yet unregistered in onStop
            if(mNetChangeReceiver != null)
            {
                return;
            }
            NetChangeBroadCastReceiver receiver = new NetChangeBroadCastReceiver();
            // The flag is set before registration so the receiver already carries it when its
            // first broadcast arrives.
            receiver.doNotFire = true;
            registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Stored only after registerReceiver returns normally, so a failed registration leaves
            // the field null and the next onResume tries again.
            mNetChangeReceiver = receiver;
        }
        catch (Exception e)
        {
        } catch (Error e)
        {

        }
    }

    private void unRegisterForBroadCast()
    {
        try
        {
            // The field is cleared before unregistering, so even if unregisterReceiver throws, the
            // next onResume registers a fresh receiver instead of returning early.
            NetChangeBroadCastReceiver receiver = mNetChangeReceiver;
            mNetChangeReceiver = null;
            if(receiver != null)
            {
                unregisterReceiver(receiver);
            }
        }
        catch (Exception e)
        {
        } catch (Error e)
        {

        }
    }

    /**
     * Finishes the activity when the running package name, compared ignoring case, differs from
     * the expected id; a null name passes.
     */
    private void isGenuineApp()
    {
        String pack = getApplication().getPackageName();
        if(pack != null && (!pack.equalsIgnoreCase("com.drarenex.statussaver")))
        {
            finish();
        }
    }

	@Override
	protected void onPause()
	{
		if(mAdMobBannerAdView!=null)
		{
			mAdMobBannerAdView.pause();
		}
		mActivityRunningInFG = false;
		super.onPause();
	}

	/**
	 * Shows the ad only when the activity is in the foreground and an ad is loaded, then returns
	 * true. The reference is dropped at once so one ad is never shown twice, and a failed show
	 * also drops it, so the caller must load again. Returns false otherwise.
	 */
	public boolean showInterstitial()
	{
		try
		{
			if(mActivityRunningInFG && mInterstitialAd!=null)
			{
				mInterstitialAd.show(this);
				mInterstitialAd = null;
				return true;
			}
		} catch (Exception e)
		{
			mInterstitialAd = null;
		}
		return false;
	}

	/**
	 * Helper for caller who wants to check whether ad is loaded or not ?
	 */
	public boolean isInterstitialLoaded()
	{
		boolean value = false;
		try
		{
			// Reports only whether an ad is held; unlike showInterstitial it ignores whether the
			// activity is in the foreground.
			if(mInterstitialAd!=null)
			{
				value =true;
			}
		}
		catch (Exception e)
		{

		}
		return value;
	}

	/**
	 * Returns at once; InterstitialAdListener later stores the loaded ad on this activity and
	 * attaches the given callback, if non-null, for the ad's show and dismiss events.
	 */
	public void loadAdMobInterstitialAd(FullScreenContentCallback fullscreencallback, String ad_unit_id)
	{
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		InterstitialAd.load(BaseActivity.this, ad_unit_id, adRequest, new InterstitialAdListener(this, fullscreencallback));
	}

	/**
	 * Static nested class with an explicit activity reference, writing the result straight into
	 * the activity's private field.
	 */
	private static class InterstitialAdListener extends InterstitialAdLoadCallback
	{
		private final FullScreenContentCallback mFullScreenCallback;
		private final BaseActivity mAdActivity;

		InterstitialAdListener(BaseActivity activity, FullScreenContentCallback fullscreencallback)
		{
			mFullScreenCallback = fullscreencallback;
			mAdActivity = activity;
		}
		@Override public void onAdLoaded(InterstitialAd ad)
		{
			super.onAdLoaded(ad);
			// A new load overwrites any ad that was still unshown.
			mAdActivity.mInterstitialAd = ad;
			if(mFullScreenCallback!=null)
			{
				ad.setFullScreenContentCallback(mFullScreenCallback);
			}
		}

		@Override public void onAdFailedToLoad(LoadAdError loadAdError)
		{
			super.onAdFailedToLoad(loadAdError);
			// A failed load also discards any earlier ad still held in the field.
			mAdActivity.mInterstitialAd = null;
		}
	}

	public void loadAdMobBannerAdsForWebBrowser()
	{
		// Both this browser switch and the general one checked inside loadAdMobBannerAds must be
		// on for a banner to load.
		if(DownloaderConfigInfo.isShowAdsForBrowser())
		{
			loadAdMobBannerAds();
		}
	}

	public void loadAdMobBannerAds()
	{
		if(DownloaderConfigInfo.isShowAds())
		{
			// The banner view is created once and reused, and later calls only request a new ad
			// into it. If AdMobAdsUtility returns null, nothing loads and a later call tries
			// again.
			if (mAdMobBannerAdView == null)
			{
				mAdMobBannerAdView = AdMobAdsUtility.getAdMobView(this);
			}
			if (mAdMobBannerAdView != null)
			{
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdMobBannerAdView.loadAd(adRequest);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		if(mAdMobBannerAdView!=null)
		{
			mAdMobBannerAdView.destroy();
		}
		if(mNativeAds!=null)
		{
			mNativeAds.destroy();
		}
		mIsActivityDestroyed = true;
		super.onDestroy();
	}

	/**
	 * With an adapter, the ad is handed to the list; with null, it is inflated into
	 * fl_native_adplaceholder, and the request is skipped when the layout has no such frame.
	 */
	public void loadNativeAdvancedAd(final LiveVideoMultipleLinkAdapter inRecycleViewAdapter)
	{
		if(inRecycleViewAdapter == null)
		{
			FrameLayout frameLayout = findViewById(R.id.fl_native_adplaceholder);
			if(frameLayout == null)
			{
				return;
			}
		}
		AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID");
		builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

				@Override
				public void onNativeAdLoaded(NativeAd nativeAd)
				{
						// An ad that arrives after the activity has gone, or during a
						// configuration change, is destroyed rather than kept.
						if(isDestroyed() || isFinishing() || isChangingConfigurations())
						{
							nativeAd.destroy();
							return;
						}
					// You must call destroy on old ads when you are done with them,
					// otherwise you will have a memory leak.
					if (mNativeAds != null)
					{
						mNativeAds.destroy();
					}
					if(mIsActivityDestroyed)
					{
						return;
					}
					mNativeAds = nativeAd;
					if(inRecycleViewAdapter!=null)
					{
						inRecycleViewAdapter.setNativeAd(mNativeAds);
						inRecycleViewAdapter.notifyDataSetChanged();
					}
					else
					{
						FrameLayout frameLayout = findViewById(R.id.fl_native_adplaceholder);
						if(frameLayout!=null)
						{
							// Inflated without attaching so it can be populated before
							// removeAllViews makes it the frame's only child.
							NativeAdView adView = (NativeAdView) getLayoutInflater()
							.inflate(R.layout.ad_unified,frameLayout, false);
							AdMobAdsUtility.populateUnifiedNativeAdView(nativeAd,adView );
							frameLayout.removeAllViews();
							frameLayout.addView(adView);
						}
					}
				}
			});

		// Video assets in the native ad start muted.
		VideoOptions videoOptions = new VideoOptions.Builder()
				.setStartMuted(true)
				.build();

		NativeAdOptions adOptions = new NativeAdOptions.Builder()
				.setVideoOptions(videoOptions)
				.build();

		builder.withNativeAdOptions(adOptions);

		AdLoader adLoader = builder.withAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
					mNativeAds = null;
			}
		}).build();

		adLoader.loadAd(new AdRequest.Builder().build());

	}

	@Override
    protected void onStop() 
    {
    	// Unregisters before super.onStop, pairing with the registration in onResume.
    	if(mRegisteredForBroadcast)
    	{
    		unRegisterForBroadCast();
    	}

    	super.onStop();
    	try
    	{
	    	// An update dialog still showing is dismissed when the activity stops, and its
	    	// reference is dropped.
	    	if(mUpadteDialogShowning!=null && mUpadteDialogShowning.isShowing())
	    	{
	    		mUpadteDialogShowning.dismiss();
	    		mUpadteDialogShowning = null;
	    	}
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
	
	/**
	 * Compares the installed versionCode with mUpdateVersion from configuration. For example,
	 * installed 30 with mUpdateVersion 31 shows the dialog, while 30 or lower does nothing. It is
	 * skipped when the activity is not in the foreground or no build info exists, and any
	 * exception is swallowed.
	 */
	protected void handleAppUpdate()
	{
		if(!mActivityRunningInFG)
		{
			return;
		}
		PackageInfo pInfo;
		try 
		{
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int version = pInfo.versionCode;
			final AppBuildInfo appBuildInfo = DownloaderConfigInfo.getAppBuildInfo();
			if(appBuildInfo!=null)
			{
				if(version < appBuildInfo.mUpdateVersion)
				{
					showUpdateDialog(appBuildInfo);
				}
			}
		} catch (Exception e)
		{
		}
	}
	
	private void showUpdateDialog(final AppBuildInfo appBuildInfo)
	{
		
		try
		{
			//UpDate App Dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(appBuildInfo.mTitle)
					.setMessage(appBuildInfo.mDescription)
					.setPositiveButton(appBuildInfo.mPositiveBtnLabel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							StartActivityUtility.showLinkInExternalBrowser(BaseActivity.this, appBuildInfo.mAppInstallUrl);
							
						}
					})
					.setNegativeButton(android.R.string.no, null).setCancelable(appBuildInfo.mIsCancellable);
					// The dialog is built in every case but shown only on a live activity; the
					// kept reference lets onStop dismiss it.
					if(!mIsActivityDestroyed)
					{
						mUpadteDialogShowning = builder.show();
					}
		}
		catch (Exception e)
		{
			
		}
		catch (Error e)
		{
			
		}
	
	}

	public void addInHouseAd()
	{
		try
		{

			final AdvertisementInfo advertisementInfo = DownloaderConfigInfo.getInHouseAdInfo();
			if(advertisementInfo!=null)
			{
				// Bottom bar
				if(this instanceof MainBottomBarActivity)
				{
					if((advertisementInfo.whichScreen & NAV_MAIN_ACTIVITY_SHOWAD)!=NAV_MAIN_ACTIVITY_SHOWAD)
					{
						return;
					}
				}
				if(this instanceof VideoPlayerActivity)
				{
					if((advertisementInfo.whichScreen & VIDEO_PLAYER_SHOWAD)!=VIDEO_PLAYER_SHOWAD)
					{
						return;
					}
				}
				if(this instanceof WebBrowserActivity)
				{
					if((advertisementInfo.whichScreen & WEB_BROWSERSHOWAD)!=WEB_BROWSERSHOWAD)
					{
						return;
					}

				}
				LinearLayout adLayout = findViewById(R.id.in_house_ad_placeholder);
				// Without an in_house_ad_placeholder in the layout nothing is shown; types other
				// than TYPE_IMAGE and TYPE_TEXT add nothing.
				if(adLayout!=null)
				{
					if(advertisementInfo.adType == AdvertisementInfo.TYPE_IMAGE)
					{
						int layoutParamImg = ViewGroup.LayoutParams.WRAP_CONTENT;
						// A positive adInfoHeight is converted with Utility.getDPValue; 0 or less
						// keeps WRAP_CONTENT.
						if(advertisementInfo.adInfoHeight>0.0f)
						{
							layoutParamImg = (int)Utility.getDPValue(this, advertisementInfo.adInfoHeight);
						}
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutParamImg);
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
						IVVideoThumbView ivThumb = new IVVideoThumbView(this);
						ivThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						ivThumb.setAdjustViewBounds(true);
						// Clearing first means repeated calls replace the ad instead of stacking
						// copies.
						adLayout.removeAllViews();
						adLayout.addView(ivThumb, layoutParams);
						ivThumb.setmUrl(advertisementInfo.imgUrl);
						VideoThumbUtility.getImageInThread(ivThumb, true);
						ivThumb.setOnClickListener(view -> StartActivityUtility.showLinkInExternalBrowser(BaseActivity.this, advertisementInfo.linkUrl));
					}
					else if(advertisementInfo.adType == AdvertisementInfo.TYPE_TEXT)
					{
						View lyOut = LayoutInflater.from(this).inflate(R.layout.player_video_in_media_directory_item, adLayout, false);
						IVVideoThumbView ivThumb = lyOut.findViewById(R.id.iv_preview_video) ;
						// The list item's extra holder is hidden so only the preview, title and
						// description show.
						lyOut.findViewById(R.id.ll_more_holder).setVisibility(View.GONE);
						TextView txtTitle = lyOut.findViewById(R.id.txt_video_file_name);
						TextView txtdesc = lyOut.findViewById(R.id.txt_no_of_video);
						// A null title or description hides its TextView instead of showing empty
						// text.
						if(advertisementInfo.adtitle!=null)
						{
							txtTitle.setText(advertisementInfo.adtitle);
							txtTitle.setVisibility(View.VISIBLE);
						}
						else
						{
							txtTitle.setVisibility(View.GONE);
						}
						if(advertisementInfo.desc!=null)
						{
							txtdesc.setText(advertisementInfo.desc);
							txtdesc.setVisibility(View.VISIBLE);
						}
						else
						{
							txtdesc.setVisibility(View.GONE);
						}

						int layoutParamImg = ViewGroup.LayoutParams.WRAP_CONTENT;
						if(advertisementInfo.adInfoHeight>0.0f)
						{
							layoutParamImg = (int)Utility.getDPValue(this, advertisementInfo.adInfoHeight);
						}
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutParamImg);
						adLayout.removeAllViews();
						adLayout.addView(lyOut,layoutParams);

						ivThumb.setmUrl(advertisementInfo.imgUrl);
						VideoThumbUtility.getImageInThread(ivThumb, true);
						lyOut.setOnClickListener(view -> StartActivityUtility.showLinkInExternalBrowser(BaseActivity.this, advertisementInfo.linkUrl));

					}
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * The rate button records the rating in preferences before opening the store link. Cancelling
	 * with back or an outside touch finishes the whole activity.
	 */
	protected void showRateAppDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.rate_status_downloader_app)
				.setMessage(R.string.rate_app_msg)
				.setCancelable(true)
				.setPositiveButton( R.string.rate_the_app_caps, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						appRated();
						rateApp();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 *  Depending upon is there Rate Now Link is provided in configuration file
	 *  use that else use our application app id to redirect to market
	 */
	private void rateApp()
	{
		AppBuildInfo appBuildInfo = DownloaderConfigInfo.getAppBuildInfo();
		String rateNowUrl = null;
		if(appBuildInfo!=null)
		{
			rateNowUrl = appBuildInfo.mAppInstallUrl;
		}
		
		if(rateNowUrl!=null)
		{
			StartActivityUtility.showLinkInExternalBrowser(this, rateNowUrl);
		}
		else
		{
			StartActivityUtility.showLinkInExternalBrowser(this, "market://details?id="+getPackageName());
		}
	}
	
	private void appRated() 
	{
		PreferenceUtility.setAppRated(true);
	}
	
	
	
	/**
	 * After this, isInterstitialLoaded reports false and showInterstitial shows nothing until
	 * another load completes.
	 */
	public void clearInterstitialAd()
	{
		mInterstitialAd = null;
	}
}
