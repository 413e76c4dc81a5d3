/*
 * Static helpers for an M3U8 video downloader. They build a download file name from a URL and an
 * optional title, parse stream quality strings, and format durations, byte counts and two-line
 * labels. getFileNameWithTitle relies on getProperFileNameFromTitle to sanitise text and on
 * getFileNameAndExstions to split off the extension. No state is shared, so the methods can be
 * called in any order.
 */
package com.drarenex.statussaver.downloader.m3u8;

import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3u8Utility {

    public static String getFileNameWithTitle(String fullUrl, String title, boolean forPlaylist) {
        String decodedTitle = null;
        if (title != null) {
            try {
                // A title that fails to decode leaves decodedTitle null, so the plain URL segment
                // is used.
                decodedTitle = URLDecoder.decode(title, "UTF-8");
            } catch (Exception e) {
                //do nothing
            }
        }
        try {
            if (!fullUrl.equals("")) {
                int lastSLashPosition = fullUrl.lastIndexOf("/");
                // A slash at index 0 or no slash at all skips naming and ends in "Video File".
                if (lastSLashPosition > 0) {
                    int nameEnd;
                    if (forPlaylist) {
                        nameEnd = fullUrl.lastIndexOf("?");
                        // A '?' before the last slash belongs to an earlier path part, not a query
                        // on the file, so the whole tail is kept.
                        if (nameEnd < lastSLashPosition) {
                            nameEnd = fullUrl.length();
                        }
                    } else {
                        nameEnd = fullUrl.lastIndexOf(".");
                    }
                    String subUrlStr = fullUrl.substring(lastSLashPosition + 1, nameEnd);
                    try {
                        subUrlStr = URLDecoder.decode(subUrlStr, "UTF-8");
                    } catch (Exception e) {
                        //do nothing
                    }
                    if (decodedTitle != null && !decodedTitle.isEmpty()) {
                        try {
                            String properTitle = getProperFileNameFromTitle(decodedTitle);
                            // Titles are capped at 50 characters after sanitising.
                            if (properTitle.length() > 50) {
                                properTitle = properTitle.substring(0, 50);
                            }
                            if (!properTitle.isEmpty()) {
                                String[] fileNameAndExstions = getFileNameAndExstions(subUrlStr);
                                if (fileNameAndExstions != null && fileNameAndExstions.length > 1) {
                                    String properFileName = getProperFileNameFromTitle(fileNameAndExstions[0]);
                                    if (properFileName != null && !properFileName.isEmpty()) {
                                        return properTitle + "-" + properFileName
                                                + ((fileNameAndExstions[1] != null && !fileNameAndExstions[1].isEmpty()) ? "." + fileNameAndExstions[1] : "");
                                    } else {
                                        // Reached when the URL's base name sanitises to nothing,
                                        // so the title stands alone and an empty extension
                                        // defaults to "mp4".
                                        return properTitle + "." + ((!fileNameAndExstions[1].isEmpty()) ? fileNameAndExstions[1] : "mp4");
                                    }
                                }
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                    // Used when there is no usable title or the combined name could not be built.
                    return subUrlStr;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Video File";
    }

    /**
     * Keeps only the first run of characters outside the punctuation set, then replaces anything
     * other than letters, digits, dot, hyphen or space with '_'. Runs of underscores or spaces are
     * collapsed to one. For example, "My Video: Part 1" becomes "My Video", since the match stops
     * at the colon.
     */
    private static String getProperFileNameFromTitle(String inFileName) {
        String fileName;
        try {
            Pattern p = Pattern.compile("([^,.`!@#$%^&*()+={}|/?<>:;'\"]+)");
            Matcher m = p.matcher(inFileName);
            if (m.find()) {
                fileName = m.group(1);
            } else {
                fileName = inFileName;
            }
            if (fileName != null) {
                fileName = fileName.replaceAll("[^a-zA-Z0-9\\.\\- ]", "_");
                fileName = fileName.replaceAll("_{2,}", "_");
                fileName = fileName.replaceAll(" {2,}", " ");
            }
        } catch (Exception e) {
            return inFileName;
        }
        return fileName;
    }

    /**
     * Splits at the last dot only, so "clip.part.mp4" gives ["clip.part", "mp4"]. A name without
     * such a dot gives [name, ""], so callers always get a second element.
     */
    public static String[] getFileNameAndExstions(String fileName) {
        try {
            String[] simpleSplits = fileName.split("\\.(?=[^\\.]+$)");
            if (simpleSplits.length > 1) {
                return simpleSplits;
            }
        } catch (Exception e) {
            //do nothing
        }
        return new String[]{fileName, ""};
    }

    /**
     * Keeps the text after the first 'x' of a resolution, so "1280x720" gives "720". Input without
     * an 'x' is returned unchanged.
     */
    public static String getStreamQuaility(String quality) {
        try {
            String lowerCaseQualityStr = quality.toLowerCase();
            int xPosition = lowerCaseQualityStr.indexOf("x");
            if (xPosition > -1) {
                quality = quality.substring(xPosition + 1, lowerCaseQualityStr.length());
            }
        } catch (Exception e) {
            //do nothing
        }
        return quality;
    }

    /**
     * Strips every 'p' and parses the rest, so "720p" gives 720. If that fails or is not positive,
     * altValue is parsed instead, and -1 means neither gave a positive height.
     */
    public static int getStreamQualityHeight(String value, String altValue) {
        int result = -1;
        try {
            value = value.toLowerCase().replaceAll("p", "");
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            result = -1;
        }
        if (result > 0) {
            return result;
        } else {
            try {
                result = Integer.parseInt(altValue);
            } catch (NumberFormatException e) {
                result = -1;
            }
            return result > 0 ? result : -1;
        }
    }

    public static String[] splitUrl(String fullUrl) {
        int lastSLashPosition = fullUrl.lastIndexOf("/");
        return new String[]{fullUrl.substring(0, lastSLashPosition), fullUrl.substring(lastSLashPosition)};
    }

    /**
     * Input is milliseconds as text, truncated to whole seconds, so "90500" gives "01:30". Null or
     * non-numeric input gives "00:00".
     */
    public static String formatDuration(String duration) {
        if (duration != null) {
            try {
                int seconds = Integer.parseInt(duration) / 1000;
                return DateUtils.formatElapsedTime(seconds);
            } catch (Exception e) {
                //do nothing
            }
        }
        return "00:00";
    }

    /**
     * Input is seconds and the fraction is dropped. Unlike the String overload, this one returns
     * null on failure.
     */
    public static String formatDuration(double duration) {
        try {
            return DateUtils.formatElapsedTime((long) duration);
        } catch (Exception e) {
            //do nothing
        }
        return null;
    }

    /**
     * Uses binary thresholds (1024, 2^20, 2^30), so 1536 gives "1.50 kB". The decimal separator
     * follows the default locale.
     */
    public static String formatBytes(long bytes) {
        try {
            if (bytes < 1024) {
                return String.format("%d B", bytes);
            } else if (bytes < (1 << 20)) {
                return String.format("%.2f kB", bytes / 1024.0F);
            } else if (bytes < (1 << 30)) {
                return String.format("%.2f MB", bytes / 1024.0F / 1024.0F);
            } else {
                return String.format("%.2f GB", bytes / 1024.0F / 1024.0F / 1024.0F);
            }
        } catch (Exception e) {
            //do nothing
        }
        return "NA";
    }

    public static SpannableString getDoubleLinedText(String topText, String bottomText) {
        // The bottom text is wrapped in parentheses on a second line, and only the top line is
        // enlarged 1.75 times.
        SpannableString textBothLines = new SpannableString(topText + "\n" + "(" + bottomText + ")");
        RelativeSizeSpan relativeSpanSize = new RelativeSizeSpan(1.75f);
        textBothLines.setSpan(relativeSpanSize, 0, topText.length(), 0);
        return textBothLines;
    }
}
