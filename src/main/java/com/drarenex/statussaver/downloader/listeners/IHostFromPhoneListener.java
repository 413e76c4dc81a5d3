/*
 * Callback that receives a sorted map from host names to integer values.
 */
package com.drarenex.statussaver.downloader.listeners;

import java.util.SortedMap;

public interface IHostFromPhoneListener {
	void onHostsFromPhone(SortedMap<String, Integer> hostMap);
}
