/*
 * Orders video folders by the sort type currently held in Settings: date, video count, or folder
 * name (ignoring case), in either direction.
 */
package com.drarenex.statussaver.comparator;

import com.drarenex.statussaver.player.entity.VideoCollectionData;
import com.drarenex.statussaver.utils.Settings;
import com.drarenex.statussaver.utils.Utility;

import java.util.Comparator;

public class VideoCollectionComparator implements Comparator<VideoCollectionData> {

	@Override
	public int compare(VideoCollectionData lhs, VideoCollectionData rhs) {
		try {
			// sort type codes as stored by Settings
			int sortType = Settings.getSortType();
			if (sortType == Settings.SORT_BY_DATE) {
				return Utility.compareLong(lhs.getLastModified(), rhs.getLastModified());
			} else if (sortType == Settings.SORT_BY_LEN) {
				return Utility.compareInt(lhs.getNoOfVideos(), rhs.getNoOfVideos());
			} else if (sortType == Settings.SORT_BY_LEN_DESC) {
				return Utility.compareInt(rhs.getNoOfVideos(), lhs.getNoOfVideos());
			} else if (sortType == Settings.SORT_BY_NAME_DESC) {
				return rhs.getVideoFolderName().compareToIgnoreCase(lhs.getVideoFolderName());
			} else if (sortType == Settings.SORT_BY_NAME) {
				return lhs.getVideoFolderName().compareToIgnoreCase(rhs.getVideoFolderName());
			} else {
				return Utility.compareLong(rhs.getLastModified(), lhs.getLastModified());
			}
		} catch (Exception e) {
			return 0;
		}
	}

}
