package com.drarenex.statussaver.media;

import android.os.Environment;

import java.io.File;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * File types and folders used when walking the phone for videos. Extensions are lower-case and keep
 * their leading dot, and blacklisted folders are lower-case absolute paths, as MediaUtility and
 * VideoSubTitleFilters compare them.
 */
public class Media {

    public static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".mp4", ".m4v", ".mkv", ".webm", ".3gp", ".3g2", ".avi", ".mov", ".flv",
            ".wmv", ".ts", ".mpg", ".mpeg", ".ogv"));

    public static final Set<String> SUBTITLE_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".srt", ".ass", ".ssa", ".sub", ".vtt", ".smi"));

    /**
     * Read against the storage root of the moment, since that root can change while the app runs
     * (another user, a storage remount).
     */
    public static final Set<String> FOLDER_BLACKLIST = new AbstractSet<String>() {
        @Override
        public Iterator<String> iterator() {
            // Each iteration, size or contains call builds a fresh set, so entries follow the
            // current storage root. Nothing is cached.
            return getFolderBlacklist().iterator();
        }

        @Override
        public int size() {
            return getFolderBlacklist().size();
        }
    };

    private static Set<String> getFolderBlacklist() {
        Set<String> blacklist = new HashSet<>();
        // Locale.ENGLISH keeps lower-casing independent of the device language, matching the
        // callers' lower-case paths.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath().toLowerCase(Locale.ENGLISH);
        String[] folders = {"/alarms", "/notifications", "/ringtones", "/podcasts", "/android/data",
                "/android/obb"};
        for (String folder : folders) {
            blacklist.add(root + folder);
        }
        return blacklist;
    }

    /**
     * The file name without its last extension: "clip.en.srt" gives "clip.en".
     */
    public static String getFileName(File file) {
        if (file == null) {
            return null;
        }
        String name = file.getName();
        int index = name.lastIndexOf('.');
        // index > 0 keeps a dot-leading name such as ".nomedia" whole. A name without a dot is
        // returned unchanged.
        return index > 0 ? name.substring(0, index) : name;
    }
}
