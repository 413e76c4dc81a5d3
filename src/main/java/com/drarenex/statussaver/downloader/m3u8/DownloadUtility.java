/*
 * Helpers that make places to write videos: a MediaStore entry for a named video, a plain file
 * stream, or a content-resolver stream for a Uri, plus setting the entry's pending flag. All
 * resolver work goes through the application context, so the Context arguments go unused.
 */
package com.drarenex.statussaver.downloader.m3u8;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.drarenex.statussaver.StatusViewerApplication;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DownloadUtility {
	public static Uri getVideoStoredPath(Context context, String name) {
		ContentResolver resolver = StatusViewerApplication.getContext().getContentResolver();
		Uri collection =  MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		// From Android 10 on, the entry goes to the primary external volume under
		// Movies/UltraHDVideos; older versions use the default external video collection with no
		// relative path.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
			values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/UltraHDVideos");
		values.put(MediaStore.Video.Media.TITLE, name);

		// Returns the new entry's Uri, or null if the provider does not insert it.
		return resolver.insert(collection, values);
	}

	public static OutputStream getFileoutputStream(String name, boolean appending) throws FileNotFoundException {
		// With appending true, bytes go after the existing content; with false, the file is
		// truncated first.
		return new FileOutputStream(name, appending);
	}

	public static OutputStream getOutpuStream(Context context, Uri fileuri, String mode) {
		// Any failure is swallowed and returned as null, so callers must check the stream before
		// writing.
		try {
			return StatusViewerApplication.getContext().getContentResolver().openOutputStream(fileuri, mode);
		} catch (Exception e) {
		}
		return null;
	}

	public static void setPending(String uriStr, boolean isPending) {
		ContentResolver resolver = StatusViewerApplication.getContext().getContentResolver();
		ContentValues values = new ContentValues();
		// IS_PENDING 1 hides the entry from other apps while it is being written and 0 makes it
		// visible; the column exists from Android 10.
		values.put(MediaStore.Images.Media.IS_PENDING, isPending ? 1 : 0);
		resolver.update(Uri.parse(uriStr), values, null, null);
	}
}
