/*
 * Orders video files first by parent folder, ignoring case. Within a folder, it orders by the sort
 * type held in Settings: date, size, or name, in either direction.
 */
package com.drarenex.statussaver.comparator;

import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.utils.Settings;
import com.drarenex.statussaver.utils.Utility;

import java.util.Comparator;

public class VideoFileComparator implements Comparator<PhoneVideoFileData> {

	@Override
	public int compare(PhoneVideoFileData lhs, PhoneVideoFileData rhs) {
		try {

			// Parents that differ only in case fall through to the per-file sort.
			if (!lhs.getParent().equalsIgnoreCase(rhs.getParent())) {
				return lhs.getParent().compareToIgnoreCase(rhs.getParent());
			}
			// sort type codes as stored by Settings
			int sortType = Settings.getSortType();
			if (sortType == Settings.SORT_BY_DATE) {
				return Utility.compareLong(lhs.getLastModified(), rhs.getLastModified());
			} else if (sortType == Settings.SORT_BY_LEN) {
				return Utility.compareLong(lhs.getSize(), rhs.getSize());
			} else if (sortType == Settings.SORT_BY_LEN_DESC) {
				return Utility.compareLong(rhs.getSize(), lhs.getSize());
			} else if (sortType == Settings.SORT_BY_NAME_DESC) {
				return rhs.getName().compareTo(lhs.getName());
			} else if (sortType == Settings.SORT_BY_NAME) {
				// File names are compared case-sensitively, unlike folder names, so "B.mp4" sorts
				// before "a.mp4".
				return lhs.getName().compareTo(rhs.getName());
			} else {
				// Unknown codes reverse the SORT_BY_DATE order by swapping the operands.
				return Utility.compareLong(rhs.getLastModified(), lhs.getLastModified());
			}
		} catch (Exception e) {
			// A null parent or name makes the pair compare equal rather than failing the sort.
			return 0;
		}
	}

}
