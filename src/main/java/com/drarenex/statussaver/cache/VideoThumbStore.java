/*
 * Keeps decoded thumbnails in a static map of weak references keyed by URL. On a miss, it hands
 * the view to one shared VideoThumbFromNetThread, which is reused while alive and replaced
 * otherwise. Bytes come from a disk cache file named after the URL's hash code, or from the
 * network when online. They are decoded with a power-of-two sample size. An entry can vanish
 * whenever its bitmap is reclaimed.
 */
package com.drarenex.statussaver.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.threads.VideoThumbFromNetThread;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.views.IVVideoThumbView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class VideoThumbStore {
	/**
	 * Created lazily by setBitmap or addImage. Values are weak, so a key can outlive its bitmap,
	 * and lookups treat that as a miss.
	 */
	private static HashMap<String, WeakReference<Bitmap>> smWeakHashMap;
	/**
	 * The single downloader shared by every request; clearThreadVariable resets it only when the
	 * finishing thread is this one.
	 */
	private static VideoThumbFromNetThread smImgDownloader;

	/**
	 * Returns true only when a cached bitmap was applied to the view. A miss starts or feeds the
	 * downloader and returns false, as do a null URL and any swallowed exception.
	 */
	public static synchronized boolean setBitmap(String iUrl, IVVideoThumbView iImageView, boolean addToCache) {
		if (iUrl != null) {
			try {
				if (smWeakHashMap == null) {
					smWeakHashMap = new HashMap<String, WeakReference<Bitmap>>();
				}

				WeakReference<Bitmap> lWeakBitmap = smWeakHashMap.get(iUrl);
				// get() is checked before use because the referent may be cleared at any time
				// after the put.
				if (lWeakBitmap != null && lWeakBitmap.get() != null) {
					iImageView.setImageBitmap(lWeakBitmap.get());
					return true;
				}
				if (iImageView != null) {
					downloadImage(iImageView, addToCache);
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	private static void downloadImage(IVVideoThumbView iImageView, boolean addToCache) {
		// A live thread takes the request through download(). A finished or absent one is
		// replaced, since a Thread cannot be restarted.
		if (smImgDownloader != null && smImgDownloader.isAlive()) {
			smImgDownloader.download(iImageView, addToCache);
		} else {
			smImgDownloader = new VideoThumbFromNetThread(iImageView, addToCache);
			smImgDownloader.start();
		}

	}

	/**
	 * Returns null when no bytes were found or decoding threw; the decode targets 512 pixels.
	 */
	public static Bitmap getImageFromUrl(String iUrl, boolean addToCache) {
		byte[] lCurrentPage = null;
		try {
			lCurrentPage = getFile(StatusViewerApplication.getContext(), iUrl, addToCache);
			if (lCurrentPage != null) {
				return decodeFile(lCurrentPage, 512);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	private static byte[] getFile(Context ctx, String iUrl, boolean addToCache) {
		String lCacheFilePath = null;
		byte[] lCurrentPage = null;
		try {
			// The cache file name is the decimal hashCode of the URL, so the same URL always maps
			// to the same file.
			String lOriginalFileName = "" + iUrl.hashCode();
			// Without mounted external storage no path is built, and the method returns null
			// without trying the network.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				lCacheFilePath = NetworkUtility.getCacheFilePath(lOriginalFileName, StatusViewerApplication.getContext(), "imagecache");
			}
			if (lCacheFilePath != null) {
				File lFile = new File(lCacheFilePath);
				if (lFile.exists()) {
					lCurrentPage = com.drarenex.statussaver.utils.NetworkUtility.readDataFrom(lFile);
					if (lCurrentPage != null) {
						return lCurrentPage;
					}
				}
				// Reached when the cache file is missing or unreadable; when offline, this falls
				// through to return null.
				if (com.drarenex.statussaver.utils.NetworkUtility.isOnline(ctx)) {
					lCurrentPage = com.drarenex.statussaver.utils.NetworkUtility.getByteDataFromServer(iUrl);
					// Bytes are written to the cache only on request, but they are returned either
					// way.
					if (addToCache) {
						com.drarenex.statussaver.utils.NetworkUtility.cacheFile(iUrl, lCurrentPage, "imagecache");
					}
					return lCurrentPage;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Reads only the image bounds first, without allocating pixels, then decodes with a sample
	 * size that doubles while both dimensions stay above iRequiredSize.
	 */
	private static Bitmap decodeFile(byte[] lCurrentPage, int iRequiredSize) {
		BitmapFactory.Options lDecodeOption = new BitmapFactory.Options();
		lDecodeOption.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(lCurrentPage, 0, lCurrentPage.length, lDecodeOption);
		int lWidth = lDecodeOption.outWidth, lHeight = lDecodeOption.outHeight;
		int scale = 1;
		while (true) {
			// Example: a 2000x1500 image with a target of 512 goes to 1000x750 (scale 2), then
			// 500x375 (scale 4), then stops because 500 is not above 512.
			if (lWidth > iRequiredSize && lHeight > iRequiredSize) {
				lWidth /= 2;
				lHeight /= 2;
				scale *= 2;
			} else {
				break;
			}
		}
		BitmapFactory.Options lSampleOption = new BitmapFactory.Options();
		lSampleOption.inSampleSize = scale;

		lDecodeOption.inScaled = false;
		return BitmapFactory.decodeByteArray(lCurrentPage, 0, lCurrentPage.length, lSampleOption);
	}

	/**
	 * A null URL or bitmap is ignored; an existing entry for the URL is replaced.
	 */
	public static void addImage(String iUrl, Bitmap iBitmap) {
		if (iUrl != null && iBitmap != null) {
			if (smWeakHashMap == null) {
				smWeakHashMap = new HashMap<String, WeakReference<Bitmap>>();
			}
			smWeakHashMap.put(iUrl, new WeakReference<Bitmap>(iBitmap));
		}
	}

	public static void clearThreadVariable(VideoThumbFromNetThread iThread) {
		// The identity check stops a thread that ends late from clearing a newer downloader.
		if (smImgDownloader != null && smImgDownloader == iThread) {
			smImgDownloader = null;
		}

	}

	/**
	 * Reads only the disk cache under relativePathDirName, with no network fallback, and decodes
	 * to 512; any failure returns null.
	 */
	public static Bitmap getStoredBitmap(String fileName, String relativePathDirName) {
		String lCacheFilePath = null;
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				lCacheFilePath = NetworkUtility.getCacheFilePath(fileName, StatusViewerApplication.getContext(), relativePathDirName);
			}
			if (lCacheFilePath != null) {
				File lFile = new File(lCacheFilePath);
				if (lFile.exists()) {
					byte[] lCurrentStatusPage = com.drarenex.statussaver.utils.NetworkUtility.readDataFrom(lFile);
					if (lCurrentStatusPage != null) {
						return decodeFile(lCurrentStatusPage, 512);
					}
				}

			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Decodes a file at the given path without touching either cache; getFileSystemStatusImage
	 * below does the same.
	 */
	public static Bitmap getFileSystemImage(String iPath, int iRequiredSize) {
		File lFile = new File(iPath);
		byte[] lCurrentPage = NetworkUtility.readDataFrom(lFile);
		if (lCurrentPage != null) {
			return decodeFile(lCurrentPage, iRequiredSize);
		}
		return null;
	}

	public static Bitmap getFileSystemStatusImage(String iPath, int iRequiredSize) {
		File lFile = new File(iPath);
		byte[] lCurrentPage = NetworkUtility.readDataFrom(lFile);
		if (lCurrentPage != null) {
			return decodeFile(lCurrentPage, iRequiredSize);
		}
		return null;
	}
}
