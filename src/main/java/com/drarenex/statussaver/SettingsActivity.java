package com.drarenex.statussaver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.utils.Settings;

/**
 * Preference screen over the default SharedPreferences (R.xml.pref_settings). UserPreferedSettingsInfo
 * reads those keys fresh on every call; the values Settings caches in memory are pushed to it
 * through its setters whenever one of its keys changes.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String KEY_DOWNLOAD_LOCATION = "download_location";
    private static final String KEY_BLOCK_ADS = "switch_pref_block_ads";
    private static final String KEY_STORE_HISTORY = "switch_pref_store_history";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings);
        }
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);

            // The default location depends on the storage, so it cannot be given in the xml.
            EditTextPreference locationPref = (EditTextPreference) findPreference(KEY_DOWNLOAD_LOCATION);
            if (locationPref.getText() == null) {
                locationPref.setText(UserPreferedSettingsInfo.getDownloadLocation());
            }
            locationPref.setSummary(locationPref.getText());
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (KEY_DOWNLOAD_LOCATION.equals(key)) {
                findPreference(key).setSummary(prefs.getString(key, null));
            } else if (Settings.KEY_SWITCH_INCUDE_NO_MEDIA_FOLDERS.equals(key)) {
                Settings.setNoMediaFoldersPref(prefs.getBoolean(key, true));
            } else if (Settings.KEY_RESUME_VIDEO_LAST_PLAYED.equals(key)) {
                Settings.setResumeVideoLastPlayedPref(prefs.getBoolean(key, true));
            } else if (Settings.KEY_SWITCH_VIDEO_SCREEN_ORIENTATION.equals(key)) {
                Settings.updateScreenRotation(prefs.getString(key, "1"));
            } else if (KEY_BLOCK_ADS.equals(key)) {
                Settings.setBlockAds(prefs.getBoolean(key, true));
            } else if (KEY_STORE_HISTORY.equals(key)) {
                Settings.setStoreBrowsingHistory(prefs.getBoolean(key, true));
            }
        }
    }
}
