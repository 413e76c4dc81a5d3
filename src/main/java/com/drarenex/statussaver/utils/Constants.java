/*
 * Holds app-wide constant strings and builds search URLs from remotely supplied configuration.
 * Both methods read DownloaderConfigInfo on every call and fall back to built-in behaviour when it
 * supplies nothing.
 */
package com.drarenex.statussaver.utils;

import com.drarenex.statussaver.config.DownloaderConfigInfo;

import java.util.ArrayList;

public class Constants {

	
	public static final String PREFERENCES = "settings";

	public static final String APP_CONFIG_URL = "https://config.appserver.example/statussaverv3/config.txt";
	public static final String APP_CONFIG_META_URL = "https://config.appserver.example/statussaverv3/configmeta.txt";
	public static final String APP_PARSE_LOGIC_URL = "https://config.appserver.example/statussaverv3/parselogic.txt";
	public static final String APP_PARSE_LOGIC_URL_META = "https://config.appserver.example/statussaverv3/parselogic_meta.txt";

	public static final String PLAYSTORE_LINK_BASE = "https://play.google.com/store/apps/details?id=";

	public static final String GOOGLE_SEARCH_SUGGESTIONS = "GoogleSearchSuggestions";

	public static final String EXTRA_URL = "url";

	
	public static final String FILE = "file://";

	private static final String DEFAULT_SEARCH_ENGINE_URL = "https://www.google.com/search?tbm=vid&q=";
	
	/**
	 * A configured link is used only if non-null and starting with "http": a link containing
	 * %%searchkey%% gets every occurrence replaced, otherwise the key is appended; anything else
	 * falls back to the default video search.
	 */
	public static String getDefaultSearchEngine(String searchKey){
		String link = DownloaderConfigInfo.getDefaultSearchEngine();
		if(link != null && link.startsWith("http")){
			try{
				if(link.contains("%%searchkey%%")){
					return link.replace("%%searchkey%%", searchKey);
				}else{
					return link + searchKey;
				}
			}catch (Exception e) {
				//do nothing
			}
		}
		
		return DEFAULT_SEARCH_ENGINE_URL + searchKey;
	}
	
	/**
	 * True as soon as any keyword is a substring of the lowercased text; keywords are compared as
	 * stored, so only lowercase ones can match.
	 */
	public static boolean shouldAttachSpecialKey(String searchText) {
		ArrayList<String> keyWords = DownloaderConfigInfo
				.getAttachSpecialKeyword();
		if (keyWords != null) {
			for (int i = 0; i < keyWords.size(); i++) {
				String key = keyWords.get(i);
				if (searchText.toLowerCase().contains(key)) {
					return true;
				}
			}
		}

		return false;
	}


}
