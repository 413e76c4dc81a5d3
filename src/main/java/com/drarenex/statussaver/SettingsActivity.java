package com.drarenex.statussaver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AppCompatActivity;

import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.utils.Settings;

/**
 * Preference screen over the default SharedPreferences (R.xml.pref_settings). UserPreferedSettingsInfo
 * reads those keys fresh on every call; Settings caches some of them, so its cache is dropped on
 * every change and reloaded from the preferences on the next read.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Must match the key of the location preference in R.xml.pref_settings.
     */
    private static final String KEY_DOWNLOAD_LOCATION = "download_location";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // Added only on first creation; after a recreation the fragment manager restores the
        // existing fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_settings);

            // The default location depends on the storage, so it cannot be given in the xml.
            EditTextPreference locationPref = (EditTextPreference) findPreference(KEY_DOWNLOAD_LOCATION);
            // The text is null until a location was ever stored, so the computed default is stored
            // once.
            if (locationPref.getText() == null) {
                locationPref.setText(UserPreferedSettingsInfo.getDownloadLocation());
            }
            locationPref.setSummary(locationPref.getText());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listens only while visible; onPause unregisters the same listener.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Cleared for every key, so Settings never serves a cached value that has changed.
            Settings.clear();
            if (KEY_DOWNLOAD_LOCATION.equals(key)) {
                // The summary shows the stored location after each edit.
                findPreference(key).setSummary(prefs.getString(key, null));
            }
        }
    }
}
