/*
 * Scans device storage for video files and status media, groups videos into per-folder
 * collections, and formats durations. getMediaFolders calls getVideoFiles, which walks the media
 * roots breadth-first and stores the flat list in smVideoList; the list is then grouped by parent
 * folder name and stored in smVideoCollectionDataList, which getCachedVideoDirectoryData returns
 * until the next scan. Status lookups work separately: getWhatsAppMedia finds a folder by path
 * suffix, handleStatusFolder lists one folder and flags entries already saved, and
 * getAllSavedStatus lists the saved-status directory. The two static lists are shared state across
 * all callers.
 */
package com.drarenex.statussaver.utils;

import android.content.Context;
import android.text.TextUtils;

import com.drarenex.statussaver.comparator.VideoCollectionComparator;
import com.drarenex.statussaver.comparator.VideoFileComparator;
import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.filters.VideoSubTitleFilters;
import com.drarenex.statussaver.listeners.IPartialVideoList;
import com.drarenex.statussaver.media.Media;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.StatusInfo;
import com.drarenex.statussaver.player.entity.VideoCollectionData;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class MediaUtility {
	/**
	 * Last flat list from getVideoFiles; null until the first scan.
	 */
	private static ArrayList<PhoneVideoFileData> smVideoList = null;
	/**
	 * Last grouping from getMediaFolders; replaced only when that scan yields a non-null list.
	 */
	private static ArrayList<VideoCollectionData> smVideoCollectionDataList = null;


	/**
	 * Returns the cached grouping without rescanning, so it is null before getMediaFolders has
	 * produced one.
	 */
	public static ArrayList<VideoCollectionData> getCachedVideoDirectoryData() {
		return smVideoCollectionDataList;
	}

	/**
	 * Groups each video under the last segment of its parent path, or "Video Files" when the
	 * parent is empty or null, then sorts with VideoCollectionComparator; an empty input gives an
	 * empty list and only a null input gives null.
	 */
	private static ArrayList<VideoCollectionData> fromVideoListToDirectory(ArrayList<PhoneVideoFileData> videoList) {

		ArrayList<VideoCollectionData> videoCollections = new ArrayList<>();

		if (videoList != null) {

			for (int i = 0; i < videoList.size(); i++) {
				PhoneVideoFileData videoData = videoList.get(i);

				String folderPath = videoData.getParent();
				String collectionName = null;
				if(TextUtils.isEmpty(folderPath)) {
					collectionName = "Video Files";
					addFileToFolder(videoCollections, collectionName, videoData);
				}else{

					collectionName = getFileName(folderPath);
					addFileToFolder(videoCollections, collectionName, videoData);
				}
			}

			Collections.sort(videoCollections, new VideoCollectionComparator());
			return videoCollections;
		}

		return null;
	}

	private static void addFileToFolder(ArrayList<VideoCollectionData> videoCollections, String collectionName, PhoneVideoFileData videoData) {
		long lastModifiedDate = getLastModifiedDate(videoData.getParent());

		// The existing collection is found through VideoCollectionData.equals on a throwaway probe
		// built from the name and the parent folder's modified time, with no video list.
		int index = videoCollections.indexOf(new VideoCollectionData
				(collectionName, null, lastModifiedDate));
		VideoCollectionData videoCollection;

		if (index > -1) {

			videoCollection = videoCollections.get(index);
			// A match whose list is null stays in place and a second collection with a fresh
			// one-item list is appended.
			if (videoCollection != null && videoCollection.getVideoList() != null) {
				videoCollection.getVideoList().add(videoData);
				videoCollection.setNoOfVideos();
			} else {

				ArrayList<PhoneVideoFileData> videoList = new ArrayList<>();
				videoList.add(videoData);

				videoCollections
						.add(new VideoCollectionData
								(collectionName, videoList, lastModifiedDate));
			}

		} else {
			ArrayList<PhoneVideoFileData> videoList = new ArrayList<>();
			videoList.add(videoData);

			videoCollections
					.add(new VideoCollectionData
							(collectionName, videoList, lastModifiedDate));
		}
	}

	/**
	 * Returns the text after the last "/", e.g. "/storage/emulated/0/Movies" gives "Movies"; a
	 * path with no slash or only a leading one, such as "/Movies" where the index is 0, gives
	 * "Video Files", as does any exception.
	 */
	private static String getFileName(String folderPath){

		try{
			int index = folderPath.lastIndexOf("/");
			if(index > 0){
				return folderPath.substring(index + 1, folderPath.length());
			}

		}catch (Exception e){
			//do nothing
		}

		return "Video Files";
	}
	
    /**
     * Lists files the subtitle filter accepts in the video's folder; a single match is returned
     * whatever its name, otherwise the first whose Media.getFileName equals the video's ignoring
     * case or contains it. Returns null when nothing matches or any step throws.
     */
    private static File getSubtitle(File f, VideoSubTitleFilters filter){

        try {
            File dir = f.getParentFile();
            if(dir != null && dir.isDirectory()){
                
                File[] subs = dir.listFiles(filter);
                
                if(subs != null && subs.length == 1){
                    return subs[0];
                }
                
                for(int i = 0; i < subs.length; i++){
                    File f1 = subs[i];
                    String subName = Media.getFileName(f1);
                    String videoName = Media.getFileName(f);
                    
                    if(subName != null && videoName != null){
                        
                        if(subName.equalsIgnoreCase(videoName) || subName.toLowerCase().contains(videoName.toLowerCase())){
                            return f1; 
                        }
                    }
                }

            }

        }catch (Exception e) {
            //do nothing
        }

		return null;
	}

	/**
	 * A null path makes the File constructor throw, which is caught and gives 0; a missing folder
	 * also yields 0 from lastModified.
	 */
	private static long getLastModifiedDate(String folderPath) {

		try {
            File f = new File(folderPath);
            return f.lastModified();
        }catch (Exception e) {
            //do nothing
        }

		return 0;
	}
	
	/**
	 * Rescans storage on every call and replaces the cached grouping; returns null only when the
	 * scan itself returns null.
	 */
	public static ArrayList<VideoCollectionData> getMediaFolders(Context context,
																 IPartialVideoList partialVideoListener) {

		ArrayList<PhoneVideoFileData> videoList = getVideoFiles(context, partialVideoListener);
		if (videoList != null) {
			smVideoCollectionDataList = fromVideoListToDirectory(videoList);
			return smVideoCollectionDataList;
		}

		return null;
	}
	
	/**
	 * Always rescans and overwrites smVideoList, including when the listener stopped the scan
	 * early.
	 */
	public static ArrayList<PhoneVideoFileData> getVideoFiles(Context context,
															  IPartialVideoList partialVideoListener){
		
		smVideoList = getAllVideoFiles(context, partialVideoListener);
		
		return smVideoList;	
	}
	
	private static ArrayList<PhoneVideoFileData> getAllVideoFiles(Context context, IPartialVideoList partialVideoListener) {

	    // Directories are taken from the front with firstElement and remove(0) while subfolders
	    // are pushed onto the back, so the Stack works as a queue and the walk is breadth-first.
	    Stack<File> mediaDirs = new Stack<File>();

        HashSet<String> mediaPaths = new HashSet<String>();

        String[] medias = Utility.getMediaDirectories(context);

		List<File> filteredDirs = new ArrayList<File>();
        for (String path : medias) {
            File dir = new File(path);
            if (dir.exists()) {
                filteredDirs.add(dir);
            }
        }

        mediaDirs.addAll(filteredDirs);
        
        MediaItemFilter mediaFilter = new MediaItemFilter();
        VideoSubTitleFilters filter = new VideoSubTitleFilters();
                
        ArrayList<PhoneVideoFileData> videoList = new ArrayList<PhoneVideoFileData>();

        while (!mediaDirs.isEmpty()) {
            File dir = mediaDirs.firstElement();
            mediaDirs.remove(0);
            
            String dirPath = dir.getAbsolutePath();
            // Kernel and device pseudo-filesystems are skipped by absolute path before any link is
            // resolved.
            if (dirPath.startsWith("/proc/") || dirPath.startsWith("/sys/") || dirPath.startsWith("/dev/"))
                continue;

            try {
                // Resolving symbolic links lets the visited set stop the walk entering one folder
                // twice or looping; on IOException the absolute path is kept.
                dirPath = dir.getCanonicalPath();
            } catch (IOException e) {
            }

            if (mediaPaths.contains(dirPath))
                continue;
            
            mediaPaths.add(dirPath);

            // A folder holding a .nomedia file is skipped together with everything below it unless
            // Settings.isIncludeNoMedia() is true.
            File noMediaFile = new File(dirPath + "/.nomedia");
            if (noMediaFile.exists() && !Settings.isIncludeNoMedia())
                continue;

            try {
                File[] files = dir.listFiles(mediaFilter);
                if (files != null) {
                    for (File file : files) {

                        if (file.isFile()) {
                            // The subtitle lookup lists the whole folder again for each video
                            // found.
                            File sub = getSubtitle(file, filter);
                            String path = null;
                            if(sub != null){
                                path = sub.getPath();
                            }
                            videoList.add(new PhoneVideoFileData(file.getName(),
                            file.getPath(), file.getParent(),
                                    path, file.length(), file.lastModified()));

                            if (partialVideoListener != null) {
                                // The listener sees the same growing list after every video;
                                // returning false ends the scan at once with the list unsorted.
                                if (!partialVideoListener.onVideoObtained(videoList)) {
                                    //reached the tolerable videos
                                    return videoList;
                                }
                            }

                        } else if (file.isDirectory()) {
                            mediaDirs.push(file);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

		// Only a completed scan reaches this sort with VideoFileComparator.
		Collections.sort(videoList, new VideoFileComparator());

		return videoList;
	}

	/**
	 * Lists the fixed saved-status directory, keeping .png, .jpeg and .jpg as images and .mp4,
	 * .gif and .3gp as videos, each flagged as downloaded; names without a dot are skipped.
	 * Returns null when the directory cannot be listed, otherwise sorts with StatusViewedSorter.
	 */
	public static ArrayList<StatusInfo> getAllSavedStatus(Context context) {

		String path = UserPreferedSettingsInfo.DEFAULT_WHATS_APP_IMAGE;
		
		File file = new File(path);
		File[] statusFiles = file.listFiles();
		
		ArrayList<StatusInfo> statusList = new ArrayList<StatusInfo>();
		
		if(statusFiles != null) {
			for (File statusFile : statusFiles) {
				
				String fileName = statusFile.getName();
				long lastModifiedDate = statusFile.lastModified();
				
				int nPos = fileName.lastIndexOf(".");
				if (nPos < 0) {
					continue;
				}
				// The last dot is used, so "a.b.jpg" gives ".jpg", and the extension keeps its dot
				// for the comparisons below.
				String extension = fileName.substring(nPos);
				
				if(extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".jpg")){
					
					StatusInfo statusInfo = new StatusInfo(path, fileName, lastModifiedDate, StatusInfo.IMAGE);
					statusInfo.mIsDownloded = true;
					statusList.add(statusInfo);
					
				}else if(extension.equalsIgnoreCase(".mp4") || extension.equalsIgnoreCase(".gif") || extension.equalsIgnoreCase(".3gp")){
					
					StatusInfo statusInfo = new StatusInfo(path, fileName, lastModifiedDate, StatusInfo.VIDEO);
					statusInfo.mIsDownloded = true;
					statusList.add(statusInfo);
				}
			}
		}else{
			return null;
		}

		Collections.sort(statusList, new StatusViewedSorter());
		
		return statusList;
	}

    /**
     * Searches the media roots breadth-first for the first directory whose path string ends with
     * folderName and returns that folder's images and .mp4 or .gif videos, sorted with
     * StatusViewedSorter; returns null when no such folder can be listed.
     */
    public static ArrayList<StatusInfo> getWhatsAppMedia(Context context, String folderName) {

        String[] medias = Utility.getMediaDirectories(context);
        List<File> filteredDirs = new ArrayList<File>();
        for (String path : medias) {
            File dir = new File(path);
            if (dir.exists()) {
                filteredDirs.add(dir);
            }
        }

        Stack<File> mediaDirs = new Stack<File>();
        mediaDirs.addAll(filteredDirs);


        HashSet<String> mediaPaths = new HashSet<String>();


        ArrayList<StatusInfo> statusList = new ArrayList<StatusInfo>();
        while (!mediaDirs.isEmpty()) {
            File dir = mediaDirs.firstElement();
            mediaDirs.remove(0);

            String dirPath = dir.getAbsolutePath();
            if (dirPath.startsWith("/proc/") || dirPath.startsWith("/sys/") || dirPath.startsWith("/dev/"))
                continue;

            try {
                dirPath = dir.getCanonicalPath();
            } catch (IOException e) {
            }

            if (mediaPaths.contains(dirPath))
                continue;

            mediaPaths.add(dirPath);

            try {
                StatusFiles filter = new StatusFiles();
                File[] files = dir.listFiles(filter);
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            // Each subfolder is queued before its path is tested, so the walk
                            // continues past folders that do not match.
                            mediaDirs.push(file);
                            String path = file.getPath();
                            long lastModifiedDate = file.lastModified();
                            // A plain suffix test: folderName ".Statuses" matches any path ending
                            // in ".Statuses", including a folder named "Old.Statuses".
                            if(path.endsWith(folderName)){
                                File[] statusFiles = file.listFiles();

                                // An unreadable match lets the search continue; once a match is
                                // listed, its result is returned even if empty.
                                if(statusFiles != null) {
                                    for (File statusFile : statusFiles) {

                                        String fileName = statusFile.getName();

                                        int nPos = fileName.lastIndexOf(".");
                                        // nPos must be above 0 here, so a name whose only dot is
                                        // first, such as ".nomedia", is skipped.
                                        if (nPos > 0) {
                                            String extension = fileName.substring(nPos);

                                            if (extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".jpg")) {

                                                StatusInfo statusInfo = new StatusInfo(path, fileName, statusFile.lastModified(), StatusInfo.IMAGE);
                                                statusList.add(statusInfo);

                                            } else if (extension.equalsIgnoreCase(".mp4") ||
                                                    extension.equalsIgnoreCase(".gif")) {

                                                StatusInfo statusInfo = new StatusInfo(path, fileName, statusFile.lastModified(), StatusInfo.VIDEO);
                                                statusList.add(statusInfo);
                                            }
                                        }
                                    }

                                    Collections.sort(statusList, new StatusViewedSorter());

                                    return statusList;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

		return null;
	}

	/**
	 * Builds entries from one folder, marking as downloaded each one savedStatus contains
	 * according to StatusInfo.equals. Returns null when the folder cannot be listed or holds no
	 * matching media, so callers never get an empty list.
	 */
	public static ArrayList<StatusInfo> handleStatusFolder(File folder, ArrayList<StatusInfo> savedStatus) {
		ArrayList<StatusInfo> statusList = new ArrayList<StatusInfo>();
		String folderPath = folder.getPath();
		
		File[] statusFiles = folder.listFiles();
		if(statusFiles != null){
			for (File statusFile : statusFiles) {
				
				String fileName = statusFile.getName();

				int nPos = fileName.lastIndexOf(".");
				// Here a leading-dot name such as ".nomedia" takes its whole name as the extension
				// and is then dropped by the extension tests.
				if (nPos > -1) {

					String extension = fileName.substring(nPos);

					if (extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".jpg")) {

						StatusInfo statusInfo = new StatusInfo(folderPath, fileName, statusFile.lastModified(), StatusInfo.IMAGE);
						if(savedStatus != null && savedStatus.contains(statusInfo)){
							statusInfo.mIsDownloded = true;
						}
						statusList.add(statusInfo);

					} else if (extension.equalsIgnoreCase(".mp4") || extension.equalsIgnoreCase(".gif") || extension.equalsIgnoreCase(".3gp")) {

						StatusInfo statusInfo = new StatusInfo(folderPath, fileName, statusFile.lastModified(), StatusInfo.VIDEO);
						if(savedStatus != null && savedStatus.contains(statusInfo)){
							statusInfo.mIsDownloded = true;
						}
						statusList.add(statusInfo);
					}
				}
			}
		}else{
			return null;
		}
		
		if(statusList.size() > 0){
			Collections.sort(statusList, new StatusViewedSorter());
			return statusList;
		}
		
		return null;
	}

	/**
	 * Groups an existing list without rescanning and without touching the cache.
	 */
	public static ArrayList<VideoCollectionData> getVideoFolders(ArrayList<PhoneVideoFileData> videos) {

		if (videos != null) {
			return fromVideoListToDirectory(videos);
		}

		return null;
	}

	/**
	 * Rejects hidden entries, accepts directories whose lowercased full path is not in
	 * Media.FOLDER_BLACKLIST, and accepts files whose lowercased extension, dot included, is in
	 * Media.VIDEO_EXTENSIONS.
	 */
	private static class MediaItemFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            if (file.isHidden())
                return false;

            if (file.isDirectory() && !Media.FOLDER_BLACKLIST.contains(file.getPath().toLowerCase(Locale.ENGLISH)))
                return true;

            String fileName = file.getName().toLowerCase(Locale.ENGLISH);

            int i = fileName.lastIndexOf(".");
            if (i == -1)
                return false;

            String ext = fileName.substring(i);
            return Media.VIDEO_EXTENSIONS.contains(ext);
        }
    }

    /**
     * Accepts directories only, so getWhatsAppMedia sees just the subfolders at each level.
     */
    public static class StatusFiles implements FileFilter {

        @Override
        public boolean accept(File file) {

            if (file.isDirectory())
                return true;
            return false;
        }
    }

	/**
	 * Formats as "m:ss" or "h:mm:ss": 3,725,000 ms is 3,725 s, giving seconds 5, minutes 2 and
	 * hours 1, so "1:02:05"; 65,000 ms gives "1:05".
	 */
	public static String millisToString(long millis) {
		return millisToString(millis, false);
	}

	private static String millisToString(long duration, boolean precise) {
		// The sign is taken first and the magnitude formatted, so -65,000 ms gives "-1:05".
		boolean negative = duration < 0;
		duration = Math.abs(duration);

		// Milliseconds are truncated to whole seconds, so 999 ms shows as "0:00".
		duration /= 1000;
		int seconds = (int) (duration % 60);
		duration /= 60;
		int minutes = (int) (duration % 60);
		duration /= 60;
		// After the last division duration holds the hour count, which the branches below test;
		// hours are never wrapped into days.
		int hours = (int) (duration);

		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		df.applyPattern("00");

		if (precise)
			if (duration > 0)
				return (negative ? "-" : "") + hours + "h" + df.format(minutes) + "min";
			else if (minutes > 0)
				return (negative ? "-" : "") + minutes + "min";
			else
				return (negative ? "-" : "") + seconds + "s";
		else if (duration > 0)
			return (negative ? "-" : "") + hours + ":" + df.format(minutes) + ":"
					+ df.format(seconds);
		else
			return (negative ? "-" : "") + minutes + ":" + df.format(seconds);
	}
	
	

}
