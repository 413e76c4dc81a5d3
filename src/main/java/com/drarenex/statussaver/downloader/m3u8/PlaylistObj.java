/*
 * Parses HLS playlists into downloadable stream descriptions, and joins downloaded segment files
 * into one output stream. allLinks fetches a playlist. If any line contains BANDWIDTH, it builds
 * one M3u8Link per variant and then fetches each variant playlist to fill in its segments.
 * Otherwise it parses the lines it already read as a media playlist for a single 480p link.
 * updateUrlPath shortens segment URLs against a shared prefix, and downloadSegment later puts that
 * prefix back in front of relative ones. createMp4FileFromSegments walks a link's segments in
 * order, reusing files on disk or downloading them, and appends each one to the output.
 */
package com.drarenex.statussaver.downloader.m3u8;

import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;

import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlaylistObj {
    /**
     * Tag that starts an encryption key line; each parsed segment keeps the most recent such line
     * seen before it.
     */
    public static String EXT_X_KEY = "#EXT-X-KEY";
    private static final String EXT_X_MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE";
    /**
     * Any playlist line containing this text is treated as a variant entry of a master playlist.
     */
    public static final String BANDWIDTH = "BANDWIDTH";

    /**
     * Copies mainLink's segments, in list order, into baseOutputStream and closes it at the end.
     * Each segment's file is looked up first and downloaded into dirPath only when missing or
     * unreadable. A downloaded file that is still missing or unreadable counts as a failure, and
     * the eleventh such failure returns -1 at once. Otherwise the return value is the failure
     * count. An IOException from a download or a copy leaves this method.
     */
    public static int createMp4FileFromSegments(final OutputStream baseOutputStream, final Crypto decrypter,
                                                M3u8Link mainLink, File dirPath, boolean fromBrows, Map<String, String> headers) throws IOException {
        int segmentDownloadFailCount = 0;
        for (int i = 0; i < mainLink.mSegmentInfo.size(); i++) {
            SegmentsInfo segmentsInfo = mainLink.mSegmentInfo.get(i);
            String filePath = getSegmentFilePath(mainLink.mTempFolderPath,
                    mainLink.mSegmentDownloadedTempPaths, segmentsInfo);
            File segmentFile = filePath != null ? new File(filePath) : null;
            // Segments whose files are already on disk and readable are reused rather than fetched
            // again.
            if (segmentFile == null || (!segmentFile.exists() || !segmentFile.canRead())) {
                // The new path is stored on the segment, so a later getSegmentFilePath call finds
                // it before the map entry.
                segmentsInfo.mSegmentFilePath = downloadSegment(segmentsInfo, decrypter,
                        mainLink, dirPath, headers);
                segmentFile = new File(segmentsInfo.mSegmentFilePath);
                if ((!segmentFile.exists() || !segmentFile.canRead())
                        && ++segmentDownloadFailCount > 10) {
                    return -1;
                }
            }
            BufferedInputStream inputStream;
            // java.nio.file is only available from API 26, so older devices open the file through
            // FileInputStream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Path path = segmentFile.toPath();
                inputStream = new BufferedInputStream(Files.newInputStream(path));
            } else {
                inputStream = new BufferedInputStream(new FileInputStream(segmentFile));
            }
            int readLength;
            byte[] buffer = new byte[512];
            try {
                // available() can return 0 before the end of the stream, so a segment may be
                // copied only in part. A read or write error closes both streams and is thrown.
                while (inputStream.available() > 0) {
                    readLength = inputStream.read(buffer, 0, buffer.length);
                    if (readLength == -1) {
                        break;
                    }
                    baseOutputStream.write(buffer, 0, readLength);
                }
            } catch (IOException e) {
                inputStream.close();
                baseOutputStream.close();
                throw e;
            }
            // A failure to close one segment is only logged, so the remaining segments are still
            // appended.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The output stream is closed here on the normal path, so the caller must not write to it
        // after this returns.
        try {
            baseOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return segmentDownloadFailCount;
    }

    /**
     * Prefers the path stored on the segment, then the one in downloadedSegments under its
     * sequence number, and returns null when neither exists. A value with no slash is a bare file
     * name inside tempFolderPath: "seg_3" with folder "/tmp/x" gives "/tmp/x/seg_3".
     */
    private static String getSegmentFilePath(final String tempFolderPath,
                                             HashMap<Integer, String> downloadedSegments,
                                             SegmentsInfo segInfo) {
        String filePathFromMap = downloadedSegments.get(segInfo.mSeqNumber);
        String filePathFromInfo = segInfo.mSegmentFilePath;
        if (filePathFromInfo == null && filePathFromMap == null) {
            return null;
        } else {
            String segmentPath = filePathFromInfo != null ? filePathFromInfo : filePathFromMap;
            if (!segmentPath.contains("/")) {
                segmentPath = tempFolderPath + "/" + segmentPath;
            }
            return segmentPath;
        }
    }

    private static String downloadSegment(SegmentsInfo segmentsInfo, Crypto decrypter,
                                          M3u8Link mainLink, File dirPath, Map<String, String> headers) throws IOException {
        // The temporary name joins the link's file-name hash and the sequence number, so segment 7
        // becomes "<dir>/<hash>_SEG_7". Relative segment URLs are completed with
        // mStreamUrlCommanPart, and no progress listener is passed.
        String tempFile = dirPath.getAbsolutePath() + "/" + mainLink.mFileNameHash + "_SEG_" + segmentsInfo.mSeqNumber;
        return downloadSegmentToFile(segmentsInfo, mainLink.mStreamUrlCommanPart, decrypter, tempFile, null, headers);
    }

    /**
     * Fetches one segment with the given headers and timeouts, decrypting on the fly when the
     * decrypter has a key. It writes the segment to a fresh file derived from tempFile and returns
     * that file's path. Each chunk read is added to the segment's progress and reported to the
     * listener. On a read or write error, the partial file is deleted, the error is rethrown
     * wrapped in IOException, and mIsDownloading is left true.
     */
    public static String downloadSegmentToFile(SegmentsInfo segmentsInfo, String mainUrl, Crypto decrypter,
                                               String tempFile, IDownloadFileData downloadedFileDataListener, Map<String, String> headers) throws IOException {
        segmentsInfo.setDownloading(true);
        String urlPath = segmentsInfo.mSegmentUrl.toLowerCase();
        if (!urlPath.startsWith("http://") && !urlPath.startsWith("https://")) {
            urlPath = mainUrl + segmentsInfo.mSegmentUrl;
        } else {
            urlPath = segmentsInfo.mSegmentUrl;
        }
        URL urlImpl = new URL(urlPath);
        final int BUFFER_SIZE = 512;
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesReadFromStream;
        URLConnection connection = urlImpl.openConnection();

        // Null keys and null values are skipped. Any exception while copying headers is swallowed,
        // and the request goes out with the headers set up to that point.
        try {
            if (headers != null) {
                for (String key : headers.keySet()) {
                    if (key != null) {

                        String value = headers.get(key);
                        if (value != null) {
                            connection.setRequestProperty(key, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        connection.setConnectTimeout(NetworkUtility.CONN_TIMEOUT);
        connection.setReadTimeout(NetworkUtility.CONN_TIMEOUT);
        InputStream inputStream;
        // With a key, the segment's sequence number is handed to the decrypter before this
        // segment's stream is wrapped. Without a key, the raw response bytes are saved.
        if (decrypter != null && decrypter.hasKey()) {
            decrypter.setMediaSequence(segmentsInfo.mSeqNumber);
            inputStream = decrypter.wrapInputStream(connection.getInputStream());
        } else {
            inputStream = connection.getInputStream();
        }
        File tmpFile = new File(tempFile);
        // The name is chosen so that an existing file is not reused; the stream is then opened in
        // overwrite mode.
        String saveHere = getOutFileName(tmpFile, tempFile);
        FileOutputStream writeTS = new FileOutputStream(saveHere, false);
        try {
            // The loop copies until read returns -1 at the end of the response.
            while ((bytesReadFromStream = inputStream.read(buffer)) >= 0) {
                writeTS.write(buffer, 0, bytesReadFromStream);
                if (downloadedFileDataListener != null) {
                    downloadedFileDataListener.notifyProgress(bytesReadFromStream, false);
                }
                segmentsInfo.setProgress(bytesReadFromStream);
            }
            inputStream.close();
            writeTS.close();
        } catch (IOException e) {
            try {
                //delete corrupt ts file
                File corruptFile = new File(saveHere);
                if (corruptFile.exists()) {
                    corruptFile.delete();
                }
                inputStream.close();
                writeTS.close();
            } catch (Exception ex) {
            }
            throw new IOException(e);
        }
        // Only reached after a complete copy, so clearing the flag marks a finished segment.
        segmentsInfo.setDownloading(false);
        return saveHere;
    }

    /**
     * Returns path when nothing exists there, or else the first free name path + "_new_" + n for n
     * from 1 to 100. If path and path_new_1 exist, it returns path_new_2. When all 100 names are
     * taken, it returns path_new_100 even though that file exists.
     */
    private static String getOutFileName(File file, String path) {
        int count = 0;
        String fileName = path;
        while (file.exists()) {
            count = count + 1;
            if (count <= 100) {
                fileName = path + "_new_" + count;
                file = new File(fileName);
            } else {
                break;
            }
        }
        return fileName;
    }

    /**
     * Fetches url and returns a VideoDownloadLink with one M3u8Link per usable variant, or a
     * single link for a media playlist. Every line read is appended to list, and the
     * media-playlist branch parses list, so any lines already in it are parsed too. Returns null
     * for a non-200 response, or when no variant ends up with a positive mTotalSize. Throws
     * NonProperM3u8Link when a media playlist yields no segments.
     */
    public static VideoDownloadLink allLinks(URL url, Map<String, String> headers, List<String> list, String videoName, String webPageUrl) throws IOException, NonProperM3u8Link {
        HashMap<Long, M3u8Link> variantsByBandwidth = new HashMap<>();
        HttpURLConnection connection = getConnectionToUrl(url, headers);
        int status = connection.getResponseCode();
        String playlistFolder = trimLastofUrl(url);
        String baseUrl = getBaseUrl(url);
        videoName = Utility.trimExtension(videoName);
        if (status != HttpURLConnection.HTTP_OK) {
            return null;
        } else {
            try {

                String line;
                long initialBandwidth = 0;
                BufferedReader in;
                InputStream input = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(input);
                in = new BufferedReader(isr);
                boolean masterFileDetected = false;
                while ((line = in.readLine()) != null) {
                    list.add(line);
                    if (line.startsWith(EXT_X_KEY)) {
                    }
                    // Once the flag is set, the check below is the same as the line containing
                    // BANDWIDTH, so each such line becomes a variant.
                    if (line.contains(BANDWIDTH)) {
                        masterFileDetected = true;
                    }
                    if (masterFileDetected && line.contains(BANDWIDTH)) {
                        long bandWidthIn = 0;
                        int streamQuality;
                        String streamQualityName;
                        try {
                            // For "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720", this
                            // yields bandwidth 1280000 and resolution "1280x720". A non-numeric
                            // bandwidth throws NumberFormatException, and only this entry is
                            // dropped.
                            bandWidthIn = Long.parseLong(getStreamData(line, BANDWIDTH, "="));
                            String resolution = getStreamData(line, "RESOLUTION", "=");
                            String name = getStreamData(line, "NAME", "=");
                            String streamQualityStr = M3u8Utility.getStreamQuaility(resolution);
                            streamQuality = M3u8Utility.getStreamQualityHeight(name, streamQualityStr);
                            streamQualityName = streamQualityStr;
                            // A NAME attribute, when present, replaces the resolution-based label
                            // in the file name.
                            if (!TextUtils.isEmpty(name)) {
                                streamQualityName = name;
                            }
                            String codec = getStreamData(line, "CODECS", "=");
                            String m3u8FileName = getM3u8FileName(videoName, streamQualityName);
                            String saveFolderLocation = UserPreferedSettingsInfo.getM3u8FileDownloadLocation();
                            String mediaFilePath = saveFolderLocation + "/" + m3u8FileName + ".mp4";
                            // The temporary folder hashes the name together with the current time,
                            // so each call gets a different folder.
                            String tempPathForMs = UserPreferedSettingsInfo.getApi29TempDownloadLocation().getAbsolutePath()
                                    + "/tempstorage/"
                                    + (m3u8FileName + System.currentTimeMillis()).hashCode();
                            long fileDownloadUniqueId = m3u8FileName.hashCode();
                            initialBandwidth = Math.max(bandWidthIn, initialBandwidth);
                            // The variant URI is taken as the very next line; at end of stream the
                            // entry is skipped.
                            String localUrl = in.readLine();
                            if (localUrl == null) {
                                continue;
                            }
                            if (!localUrl.startsWith("http")) {
                                localUrl = Utility.getProperUrl(localUrl, baseUrl, playlistFolder);
                            }
                            long mediaFileLength = 0;
                            M3u8Link media = new M3u8Link(m3u8FileName + ".mp4", localUrl, mediaFileLength,
                                    false, "", webPageUrl, "video/mp4",
                                    saveFolderLocation, mediaFilePath, tempPathForMs, String.valueOf(fileDownloadUniqueId), streamQuality + "p");
                            media.mBandwidth = bandWidthIn;
                            media.mCodecs = codec;
                            media.mM3u8FileName = m3u8FileName;
                            media.mStreamQualityInt = streamQuality;
                            // Variants are keyed by bandwidth, so two entries with equal bandwidth
                            // keep only the later one.
                            variantsByBandwidth.put(bandWidthIn, media);
                        } catch (NumberFormatException exception) {
                        }


                    }

                }
                in.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        M3u8Link link = null;
        // With no variants, the saved lines are treated as a media playlist. They produce one link
        // with a fixed 480p label and a fixed bandwidth that drives the size estimates.
        if (variantsByBandwidth.isEmpty()) {
            String saveFolderLocation = UserPreferedSettingsInfo.getM3u8FileDownloadLocation();
            String tempPathForMs = UserPreferedSettingsInfo.getApi29TempDownloadLocation().getAbsolutePath();
            ArrayList<SegmentsInfo> allSegmanes = new ArrayList<>();
            String m3u8FileName = getM3u8FileName(videoName, "default");
            String mediaFilePath = saveFolderLocation + "/" + m3u8FileName + ".mp4";
            // Unlike the variant case, this folder depends only on the file name, so the same name
            // always maps to the same folder.
            tempPathForMs = tempPathForMs + "/tempstorage/" + String.valueOf(m3u8FileName).hashCode();
            long mediaFileLength = 0;
            long fileDownloadUniqueId = m3u8FileName.hashCode();
            link = new M3u8Link(m3u8FileName, url.toString(), mediaFileLength,
                    false, "", webPageUrl, "video/mp4",
                    saveFolderLocation, mediaFilePath, tempPathForMs, String.valueOf(fileDownloadUniqueId), "480p");
            link.mBandwidth = 836280L;
            link.mCodecs = "";
            link.mM3u8FileName = m3u8FileName;
            link.mStreamQualityInt = 480;
            long totalSize = 0;
            double duration = 0;
            int totalpassed = 0;
            int index = 1;
            String mainUrlPath = null;
            String cryptoLine = null;
            int mediaSequence = 0;
            // Walks the saved lines once. cryptoLine and mediaSequence keep their latest values,
            // and each later segment picks those values up.
            for (; totalpassed < list.size(); ) {
                String lineData = list.get(totalpassed++).trim();
                if (lineData.startsWith(EXT_X_KEY)) {
                    cryptoLine = lineData.trim();
                }
                if (lineData.startsWith(EXT_X_MEDIA_SEQUENCE)) {
                    // A malformed value makes parseInt throw NumberFormatException, which leaves
                    // this method.
                    mediaSequence = Integer.parseInt(getStreamData(lineData, EXT_X_MEDIA_SEQUENCE, ":").trim());
                }
                if (lineData.startsWith("#EXTINF")) {
                    // The duration is the text between "#EXTINF:" and the first comma:
                    // "#EXTINF:9.009," gives 9.009. The duration counts toward the total even if
                    // no URI follows.
                    double segmentDuration = Double.parseDouble(getStreamData(lineData,
                            "#EXTINF", ":"));
                    duration = segmentDuration + duration;
                    // The segment URI is the first line after #EXTINF that is not a tag. A blank
                    // line there means no segment is added.
                    int uriLine = totalpassed;
                    while (uriLine < list.size() && list.get(uriLine).startsWith("#"))
                        uriLine++;
                    lineData = uriLine < list.size() ? list.get(uriLine) : null;
                    if (lineData != null && lineData.length() > 0 && !lineData.startsWith("#")) {
                        if (!lineData.startsWith("http")) {
                            lineData = Utility.getProperUrl(lineData, baseUrl, playlistFolder);
                            // Records which prefix the last relative URI was resolved with, chosen
                            // by whether the resolved value starts with a slash.
                            mainUrlPath = lineData.startsWith("/") ? baseUrl : playlistFolder;
                        }
                        // The estimated end offset is index times bandwidth times this segment's
                        // duration, in bytes. At 800000 bits/s and 10 s, segment 1 ends at 1000000
                        // and segment 2 at 2000000. Only equal durations make this a running
                        // total. The int cast saturates at Integer.MAX_VALUE. Sequence numbers
                        // continue from the media sequence, so 100 gives 100, 101 and so on.
                        int end = (int) (index * link.mBandwidth * segmentDuration / 8.0D);
                        allSegmanes.add(new SegmentsInfo(lineData, cryptoLine, (int) totalSize,
                                end, mediaSequence + index - 1));
                        ++index;
                        totalSize = end;
                    }
                }
            }
            if (allSegmanes.isEmpty()) {
                throw new NonProperM3u8Link();
            } else {
                link.mProposedCommanPath = mainUrlPath;
                link.mCryptoString = cryptoLine;
                link.mBaseUrl = baseUrl;
                // The middle segment's full URL is used as the thumbnail source.
                link.mThumbUrl = allSegmanes.get(allSegmanes.size() / 2).mSegmentUrl;
                // Runs after the thumbnail URL is taken, because it shortens in place the
                // mSegmentUrl of every segment that shares the prefix.
                link.mStreamUrlCommanPart = updateUrlPath(allSegmanes, link.mProposedCommanPath);
                link.mSegmentInfo = allSegmanes;
                // The queue holds the same SegmentsInfo objects as mSegmentInfo, so progress and
                // paths set through either are shared.
                link.mSegmentDownloadQueue.addAll(link.mSegmentInfo);
                link.mVideoTime = M3u8Utility.formatDuration(duration);
                // The size estimate is total duration times bandwidth in bytes: 60 s at 800000
                // bits/s gives 6000000.
                double approximateSize = (duration * link.mBandwidth) / 8.0;
                link.totalBytes = Double.toString(approximateSize);
                link.setTotalBytesToDownload(approximateSize);
                link.mStrFileSize = M3u8Utility.formatBytes((long) approximateSize);
                link.mProposedCommanPath = mainUrlPath;

            }
        } else {
            // Each variant playlist is fetched with the same headers. A variant whose response is
            // not 200 gets no segments or size.
            for (M3u8Link media : variantsByBandwidth.values()) {
                String segmentsLine = null;
                double duration = 0;
                int index = 1;
                String mainUrlPath = null;
                double segmentDuration;
                URL playlistUrl = new URL(media.mUrl);
                HttpURLConnection streamConnection = getConnectionToUrl(playlistUrl, headers);
                int streamStatus = streamConnection.getResponseCode();
                String lineData;
                if (streamStatus == HttpURLConnection.HTTP_OK) {
                    InputStream input = streamConnection.getInputStream();
                    InputStreamReader isr;
                    BufferedReader in;
                    isr = new InputStreamReader(input);
                    in = new BufferedReader(isr);
                    ArrayList<SegmentsInfo> segmentList = new ArrayList<>();
                    String streamFolder = trimLastofUrl(playlistUrl);
                    String streamBaseUrl = getBaseUrl(playlistUrl);
                    String cryptoLine = null;
                    int startAddr = 0;
                    int mediaSequence = 0;
                    // Each line is trimmed before any tag checks. Key and sequence state carry
                    // forward to the segments that follow.
                    while ((lineData = in.readLine()) != null) {
                        lineData = lineData.trim();
                        if (lineData.startsWith(EXT_X_KEY)) {
                            cryptoLine = lineData.trim();
                        }
                        // The first segment's media sequence number, the IV of segments whose key
                        // line has none (RFC 8216, 5.2)
                        if (lineData.startsWith(EXT_X_MEDIA_SEQUENCE)) {
                            mediaSequence = Integer.parseInt(getStreamData(lineData, EXT_X_MEDIA_SEQUENCE, ":").trim());
                        }
                        // An init segment from #EXT-X-MAP becomes the first entry, with its quotes
                        // and any attributes after its URI stripped. It has no duration, so its
                        // estimate is based on bandwidth alone.
                        if (lineData.startsWith("#EXT-X-MAP:URI=")) {
                            try {
                                lineData = lineData.replace("#EXT-X-MAP:URI=", "")
                                        .replace("\"", "").replace("'", "").split(",")[0];
                                if (!lineData.startsWith("http")) {
                                    lineData = Utility.getProperUrl(lineData, streamBaseUrl, streamFolder);
                                    mainUrlPath = lineData.startsWith("/") ? streamBaseUrl : streamFolder;
                                }
                                // The init segment's end is one second of data at the variant's
                                // bandwidth: 800000 bits/s gives 100000 bytes. Any exception in
                                // this branch leaves the list unchanged.
                                int end = (int) (index * media.mBandwidth / 8);
                                segmentList.add(new SegmentsInfo(lineData, cryptoLine,
                                        startAddr, end, mediaSequence + index - 1));
                                ++index;
                                startAddr = end;
                            } catch (Exception ex) {
                            }

                        }


                        if (lineData.startsWith("#EXTINF")) {
                            segmentDuration = Double.parseDouble(getStreamData(lineData, "#EXTINF", ":"));
                            duration = segmentDuration + duration;
                            // The URI is read straight from the stream, so the outer loop never
                            // sees it as a line.
                            segmentsLine = in.readLine();
                            // Tags between #EXTINF and its URI are passed over.
                            while (segmentsLine != null && segmentsLine.startsWith("#"))
                                segmentsLine = in.readLine();
                            // A blank line or the end of stream here drops the segment, although
                            // its duration has already been added.
                            if (segmentsLine == null || segmentsLine.length() <= 0 || segmentsLine.startsWith("#")) {
                                continue;
                            }

                            if (!segmentsLine.startsWith("http")) {
                                segmentsLine = Utility.getProperUrl(segmentsLine, streamBaseUrl, streamFolder);
                                mainUrlPath = segmentsLine.startsWith("/") ? streamBaseUrl : streamFolder;
                            }
                            // Same estimate as for a media playlist; startAddr carries the
                            // previous segment's end forward.
                            int end = (int) (index * media.mBandwidth * segmentDuration / 8.0D);
                            segmentList.add(new SegmentsInfo(segmentsLine, cryptoLine, startAddr,
                                    end, mediaSequence + index - 1));
                            ++index;
                            startAddr = end;
                        }
                    }

                    media.mProposedCommanPath = mainUrlPath;
                    media.mCryptoString = cryptoLine;
                    media.mBaseUrl = streamBaseUrl;
                    // The middle segment's full URL is the thumbnail source. An empty variant
                    // playlist has none, and its zero size leaves it out below.
                    if (!segmentList.isEmpty())
                        media.mThumbUrl = segmentList.get(segmentList.size() / 2).mSegmentUrl;
                    media.mStreamUrlCommanPart = updateUrlPath(segmentList, media.mProposedCommanPath);
                    media.mSegmentInfo = segmentList;
                    media.mSegmentDownloadQueue.addAll(media.mSegmentInfo);
                    media.mVideoTime = M3u8Utility.formatDuration(duration);
                    double approximateSize = (duration * media.mBandwidth) / 8.0;
                    media.totalBytes = Double.toString(approximateSize);
                    media.setTotalBytesToDownload(approximateSize);
                    media.mStrFileSize = M3u8Utility.formatBytes((long) approximateSize);
                    media.mProposedCommanPath = mainUrlPath;
                }


            }

        }

        ArrayList<M3u8Link> linksList = null;
        ArrayList<StreamQualityInfo> qualityList = null;
        // In the media-playlist case the map is empty, so the single link built above is returned.
        Set<Long> keys = variantsByBandwidth.keySet();
        if (keys != null && !keys.isEmpty()) {
            linksList = new ArrayList<>();
            qualityList = new ArrayList<>();
            for (long i : keys) {
                // media url for each quality
                M3u8Link obj = variantsByBandwidth.get(i);
                // Only variants with a positive mTotalSize are offered.
                if (obj != null && obj.mTotalSize > 0) {
                    linksList.add(obj);
                }
            }
            Collections.sort(linksList, new VideQuailityComparer());
            for (int count = 0; count < linksList.size(); count++) {
                M3u8Link obj = linksList.get(count);
                // The label pairs the quality, such as "720P", with the formatted size as its
                // second line.
                StreamQualityInfo qInfo = new StreamQualityInfo(M3u8Utility.getDoubleLinedText(obj.mStreamQualityInt + "P",
                        obj.mStrFileSize), obj.mStreamQualityInt, obj.mStrFileSize,
                        obj.mBandwidth);
                qualityList.add(qInfo);
            }
            if (linksList.size() > 0) {
                // After sorting, highest quality first, the last link (the lowest quality) gives
                // the overall thumbnail.
                M3u8Link lastLink = linksList.get(linksList.size() - 1);
                String thumbnailImage;
                // A link with a key line gets a null thumbnail; only unencrypted streams pass
                // their segment URL.
                if (lastLink.mCryptoString != null && !lastLink.mCryptoString.isEmpty()) {
                    thumbnailImage = null;
                } else {
                    thumbnailImage = lastLink.mThumbUrl;
                }
                return new VideoDownloadLink(linksList, qualityList, thumbnailImage, url.toString(), true, webPageUrl);
            }
            // Reached when every variant was filtered out.
            return null;
        } else {
            linksList = new ArrayList<>();
            linksList.add(link);
            qualityList = new ArrayList<>();

            qualityList.add(new StreamQualityInfo(M3u8Utility.getDoubleLinedText(link.mStreamQualityInt + "P",
                    link.mStrFileSize), link.mStreamQualityInt, link.mStrFileSize,
                    link.mBandwidth));
            String thumbnailImage;
            if (link.mCryptoString != null && !link.mCryptoString.isEmpty()) {
                thumbnailImage = null;
            } else {
                thumbnailImage = link.mThumbUrl;
            }
            return new VideoDownloadLink(linksList, qualityList, thumbnailImage, url.toString(), false, webPageUrl);
        }

    }

    /**
     * Takes the prefix that M3u8Utility.splitUrl gives for the first segment as the common part.
     * Each segment with that same prefix has its URL replaced by the rest; others keep their full
     * URL. Returns the prefix, or null for an empty list. An exception stops the walk and returns
     * what was found so far.
     */
    private static String updateUrlPath(ArrayList<SegmentsInfo> segmentInfo, String commanPart) {
        String mainUrlPath = null;
        try {
            for (int i = 0; i < segmentInfo.size(); i++) {
                SegmentsInfo info = segmentInfo.get(i);
                String collection[] = M3u8Utility.splitUrl(info.mSegmentUrl);
                String proposedMainUrl = collection[0];
                String proposedSegmentPath = collection[1];
                if (mainUrlPath == null) {
                    mainUrlPath = proposedMainUrl;
                }
                if (mainUrlPath != null && mainUrlPath.equals(proposedMainUrl)) {
                    info.mSegmentUrl = proposedSegmentPath;
                }
            }
        } catch (Exception ex) {
        }
        return mainUrlPath;
    }


    private static String getM3u8FileName(String videoName, String streamQuality) {
        String name = null;
        // "clip" with "1280x720" gives "clip_1280x720", and slashes in the quality become
        // underscores. Either value being null or empty gives null.
        if (videoName != null && streamQuality != null && !videoName.isEmpty() && !streamQuality.isEmpty()) {
            name = videoName + "_" + streamQuality.replace('/', '_').replace('\\', '_');
        }

        return name;
    }

    /**
     * Only opens the connection and copies the non-null headers; the request is sent when the
     * caller first asks for the response code.
     */
    private static HttpURLConnection getConnectionToUrl(URL url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (headers != null) {
            for (String key : headers.keySet()) {
                if (key != null) {

                    String value = headers.get(key);
                    if (value != null) {
                        connection.setRequestProperty(key, value);
                    }
                }
            }
        }
        return connection;
    }

    /**
     * Returns the text after typeStr plus the separator, up to the next comma or the end of the
     * line, with quotes removed. The match check ignores case, but the search is case-sensitive.
     */
    private static String getStreamData(String line, String typeStr,
                                        String seperatorChar) {
        if (line.toLowerCase().contains(typeStr.toLowerCase())) {
            // The +1 assumes a one-character separator such as "=" or ":".
            // "#EXT-X-MEDIA-SEQUENCE:42" has no comma, so the value runs to the end of the line
            // and is "42".
            int valueStart = line.lastIndexOf(typeStr + seperatorChar)
                    + typeStr.length() + 1;
            int valueEnd = line.indexOf(",", valueStart);
            if (valueEnd < 0 || valueEnd < valueStart) {
                valueEnd = line.length();
            }
            return line.substring(valueStart, valueEnd).replaceAll("\"", "");
        } else {
            return "";
        }
    }

    private static String trimLastofUrl(URL url) {
        String str = url.toString();
        int last = str.lastIndexOf("/");
        // Drops everything from the last slash on, leaving no trailing slash.
        return str.substring(0, last);
    }

    public static String getBaseUrl(URL url) {
        String str = url.toString();
        int startingPosition = 0;
        // Cuts at the first slash after "//", keeping the scheme and host. The URL is expected to
        // have a path after the host, since without one indexOf gives -1 and substring throws.
        startingPosition = str.indexOf("/", str.indexOf("//") + 2);
        return str.substring(0, startingPosition);
    }

}
