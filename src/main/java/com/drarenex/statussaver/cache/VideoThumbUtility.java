/*
 * Holds two static weak-reference bitmap maps, one for general thumbnails and one for status
 * images, and sends misses to background threads. getImage and getImageInThread look up the view's
 * image URL and hide the view when the URL is empty. They show a cached bitmap when one survives.
 * Otherwise they queue the view on a shared ThumbNailCreatorThread, or, for ad-manager views, on a
 * VideoThumbFromNetThread that caches its result. Each thread field is reused while its thread is
 * alive and replaced after it ends.
 */
package com.drarenex.statussaver.cache;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.drarenex.statussaver.threads.ThumbNailCreatorThread;
import com.drarenex.statussaver.threads.VideoThumbFromNetThread;
import com.drarenex.statussaver.views.IVVideoThumbView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class VideoThumbUtility {
	/**
	 * Created lazily and keyed by the view's image URL or a file path.
	 */
	private static HashMap<String, WeakReference<Bitmap>> smCachedImages;
	/**
	 * Kept separate so clearStatusCache can drop status images alone; only setStatusBitmapCache
	 * creates it.
	 */
	private static HashMap<String, WeakReference<Bitmap>> smStatusCachedImages;
	private static ThumbNailCreatorThread smThumbCreatorThread;
	private static VideoThumbFromNetThread smDownloadImageThread;

	public static void getImage(IVVideoThumbView iImageView) {

		if (smCachedImages == null) {
			smCachedImages = new HashMap<String, WeakReference<Bitmap>>();
		}
		String lImageUrl = iImageView.getImageUrl();
		if (TextUtils.isEmpty(lImageUrl)) {
			iImageView.setVisibility(View.GONE);
			return;
		}
		WeakReference<Bitmap> lWeakBitmap = smCachedImages.get(lImageUrl);
		if (lWeakBitmap != null && lWeakBitmap.get() != null) {
			iImageView.setImageBitmap(lWeakBitmap.get());
			iImageView.setVisibility(View.VISIBLE);
			return;
		}

		setImgInThread(iImageView);

	}

	private static void setImgInThread(IVVideoThumbView iImageView) {
		try {
			// A dead thread is replaced because a Thread cannot be restarted; a live one receives
			// the view through addItem.
			if (smThumbCreatorThread == null || smThumbCreatorThread.isAlive() == false) {
				smThumbCreatorThread = new ThumbNailCreatorThread(iImageView);
				smThumbCreatorThread.start();
			} else {
				if (smThumbCreatorThread != null) {
					smThumbCreatorThread.addItem(iImageView);
				}
			}
		} catch (Exception e1) {
		}

	}

	/**
	 * Drops the reference without stopping the thread, so the next miss starts a new creator even
	 * if the old one is still running.
	 */
	public static void stopThead() {
		smThumbCreatorThread = null;
	}

	/**
	 * A null bitmap is stored as an empty reference, which later lookups read as a miss.
	 */
	public static void setBitmap(String iFilePath, Bitmap iBitmap) {
		try {
			if (smCachedImages == null) {
				smCachedImages = new HashMap<String, WeakReference<Bitmap>>();
			}
			if (iFilePath != null) {
				smCachedImages.put(iFilePath, new WeakReference<Bitmap>(iBitmap));
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Returns null for a null path, before any map exists, or when the bitmap has been reclaimed.
	 */
	public static Bitmap getCacheBitmap(String iImgPath) {
		Bitmap iBitmap = null;
		try {
			if (iImgPath != null && smCachedImages != null) {
				WeakReference<Bitmap> lBitmap = smCachedImages.get(iImgPath);
				if (lBitmap != null) {
					iBitmap = lBitmap.get();
				}
			}
		} catch (Exception e) {
		}
		return iBitmap;
	}

	public static Bitmap getStatusImgCacheBitmap(String iImgPath) {
		Bitmap iBitmap = null;
		try {
			if (iImgPath != null && smStatusCachedImages != null) {
				WeakReference<Bitmap> lBitmap = smStatusCachedImages.get(iImgPath);
				if (lBitmap != null) {
					iBitmap = lBitmap.get();
				}
			}
		} catch (Exception e) {
		}
		return iBitmap;
	}

	public static void setStatusBitmapCache(String iImagePath, Bitmap iBitmap) {
		try {
			if (smStatusCachedImages == null) {
				smStatusCachedImages = new HashMap<String, WeakReference<Bitmap>>();
			}
			if (iImagePath != null) {
				smStatusCachedImages.put(iImagePath, new WeakReference<Bitmap>(iBitmap));
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Unlike stopThead, this signals the running thread but keeps the field, so while that thread
	 * is still alive new views still go to addItem.
	 */
	public static void stopThumbCreation() {
		if (smThumbCreatorThread != null && smThumbCreatorThread.isAlive()) {
			smThumbCreatorThread.stopThread();
		}
	}

	public static void getImageInThread(IVVideoThumbView iImageView, boolean isFromAdManager) {
		try {
			if (smCachedImages == null) {
				smCachedImages = new HashMap<String, WeakReference<Bitmap>>();
			}
			String lImageUrl = iImageView.getImageUrl();
			if (TextUtils.isEmpty(lImageUrl)) {
				iImageView.setVisibility(View.GONE);
				return;
			}
			WeakReference<Bitmap> lWeakBitmap = smCachedImages.get(lImageUrl);
			if (lWeakBitmap != null && lWeakBitmap.get() != null) {
				iImageView.setImageBitmap(lWeakBitmap.get());
				iImageView.setVisibility(View.VISIBLE);
				return;
			}
			// Ad-manager views are fetched from the network with caching on; all others go through
			// the thumbnail creator.
			if (isFromAdManager) {
				downloadAdsImage(iImageView);
			} else {
				setImgInThread(iImageView);
			}
		} catch (Exception e1) {
		}
	}

	private static void downloadAdsImage(IVVideoThumbView iImageView) {
		try {
			if (smDownloadImageThread == null || smDownloadImageThread.isAlive() == false) {
				smDownloadImageThread = new VideoThumbFromNetThread(iImageView, true);
				smDownloadImageThread.start();
			} else {
				smDownloadImageThread.download(iImageView, true);
			}
		} catch (Exception e1) {
		}

	}

	/**
	 * Clears both maps, whereas clearStatusCache clears only the status map.
	 */
	public static void clearCache() {
		try {
			if (smCachedImages != null) {
				smCachedImages.clear();
			}
			if (smStatusCachedImages != null) {
				smStatusCachedImages.clear();
			}

		} catch (Exception e) {
		}
	}

	public static void clearStatusCache() {
		try {
			if (smStatusCachedImages != null) {
				smStatusCachedImages.clear();
			}
		} catch (Exception e) {
		}
	}
}
