/*
 * Accepts only visible regular files whose lowercased extension, taken with its leading dot, is in
 * Media.SUBTITLE_EXTENSIONS; hidden files, directories and names without a dot are rejected.
 */
package com.drarenex.statussaver.filters;

import com.drarenex.statussaver.media.Media;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class VideoSubTitleFilters implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        if (pathname.isHidden()) {
            return false;
        }
        if (pathname.isFile()) {
            String fileName = pathname.getName().toLowerCase(Locale.ENGLISH);
            int lastIndex = fileName.lastIndexOf(".");
            if (lastIndex != -1) {
                // For "Movie.EN.SRT" this yields ".srt", the text from the last dot on.
                String ext = fileName.substring(lastIndex);
                return Media.SUBTITLE_EXTENSIONS.contains(ext);
            }
        }
        return false;
    }
}
