/*
 * Static helpers for a segmented file downloader and a small byte cache. createNewRandomAccessFile
 * settles the target file: a cleaned name, an extension, a unique suffix and a preallocated
 * length. downloadNetworkData then fills that file one byte range at a time. It updates the
 * progress counts of the DownloadFileData and DownloadFileBlock, and saves the DownloadFileData to
 * SQLite after each finished block. getFileName and its private helpers build a save name from a
 * URL and an optional page title. getByteDataFromServer fetches whole responses, which cacheFile
 * and getFileData store and read back under the app cache folder, keyed by the URL's hashCode.
 */
package com.drarenex.statussaver.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.downloader.entity.DownloadFileBlock;
import com.drarenex.statussaver.downloader.entity.DownloadFileData;
import com.drarenex.statussaver.downloader.entity.RangeRequestIgnoredException;
import com.drarenex.statussaver.downloader.sqlite.DownloadDataSqliteHelper;
import com.drarenex.statussaver.downloader.sqlite.DownloadSQLiteUtility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class NetworkUtility {

    public static final int BLOCK_SIZE = 1024 * 512; // 512KB

    /**
     * Connect and read timeout in milliseconds for ranged block downloads; a read that stalls
     * longer than 60 seconds throws and fails that block.
     */
    public static final int CONN_TIMEOUT = 60 * 1000;
    /**
     * Separate 60-second timeout used only by getByteDataFromServer for whole-response fetches.
     */
    private static final int APP_ENGINE_DATA_TIME_OUT = 60 * 1000;
    public static final String FOLDER_IMAGE_CACHE = "imagecache";
    public static final String FOLDER_APP_DATA = "appdata";


    /**
     * Ceiling division by BLOCK_SIZE (524288): 1,000,000 bytes gives 1 by integer division, and
     * since 1 * 524288 is still below the size the result is 2. Exactly 1,048,576 gives 2 with no
     * extra block, and 0 gives 0.
     */
    public static long getBlockCount(long fileSize) {
        long blockCount = fileSize / BLOCK_SIZE;
        if (blockCount * BLOCK_SIZE < fileSize) {
            blockCount = blockCount + 1;
        }
        return blockCount;
    }

    /**
     * Returns the file name actually used, so the caller writes its blocks to that same path. A
     * _fileSize of -1, which getHeaderInfo yields when the length is unknown, skips preallocation.
     */
    public static String createNewRandomAccessFile(String _downloadingFolder, String _fileName, long _fileSize, boolean _renameFile, String urlString, String contentType, boolean isDownload) throws IOException {

        File parentFolder = new File(_downloadingFolder);
        // mkdirs also creates missing parents; its result is not checked, so if it fails the error
        // surfaces later as an IOException from createNewFile.
        parentFolder.mkdirs();

        // A blank name falls back to NewFile plus whatever follows the last dot of the URL.
        if (_fileName == null || _fileName.trim().isEmpty()) {
            _fileName = generateNewFileName(urlString, isDownload);
        }

        try {
            if (_fileName != null) {
                // Strips characters that common file systems reject, plus the single quote, then
                // drops symbols such as emoji; an exception here leaves the name as it was.
                _fileName = _fileName.replaceAll("[\\\\/:*?\"'<>|]", "");
                _fileName = removeEmojiWithRegularExpression(_fileName);
            }
        } catch (Exception e) {
        }

        if (_fileName == null) {
            _fileName = "New video " + System.currentTimeMillis() + ".mp4";
        }

        // With a content type and no dot in the name, the subtype becomes the extension, so clip
        // with video/mp4 gives clip.mp4. If the type has no slash after its first character, or
        // ends in one, the folder path decides: mp3 if it contains audio, mp4 if it contains
        // video, else the name stays bare.
        if (contentType != null && !_fileName.contains(".")) {
            String ext = null;
            int index = contentType.lastIndexOf("/");
            if (index > 0) {
                ext = contentType.substring(index + 1);
            }
            if (ext != null && !ext.isEmpty()) {
                _fileName = _fileName + "." + ext;
            } else {
                if (_downloadingFolder.contains("audio")) {
                    _fileName = _fileName + ".mp3";
                } else if (_downloadingFolder.contains("video")) {
                    _fileName = _fileName + ".mp4";
                }
            }
        } else if (_fileName.endsWith(".")) {
            _fileName = _fileName + "mp4";
        } else {
            _fileName = Utility.getProperVideoFileName(_fileName);
        }
        File targetFile = new File(_downloadingFolder + "/" + _fileName);

        // With _renameFile set, an existing file is kept and a numbered name is chosen. Without
        // it, createNewFile leaves an existing file in place and the RandomAccessFile below
        // reopens it, so new blocks overwrite its bytes.
        if (_renameFile && targetFile.exists()) {
            String originalFileName = _fileName;
            _fileName = createUniqueFileName(targetFile, originalFileName, _fileName, _downloadingFolder);
            File targetFile2 = new File(_downloadingFolder + "/" + _fileName);
            targetFile2.createNewFile();
        } else {
            targetFile.createNewFile();
        }

        RandomAccessFile randomAccessFile = new RandomAccessFile(_downloadingFolder + "/" + _fileName, "rw");

        // Reserving the full length up front lets each block be written at its own offset, in any
        // order.
        if (_fileSize > -1) {
            randomAccessFile.setLength(_fileSize);
        }
        randomAccessFile.close();
        return _fileName;
    }

    /**
     * Keeps only letters, digits, punctuation and separators (Unicode categories L, N, P and Z),
     * so emoji, other symbols and control characters are removed.
     */
    public static String removeEmojiWithRegularExpression(String text) {
        return text.replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}]", "");
    }

    public static String generateNewFileName(String urlString, boolean _isDownload) {
        String extension = "";
        String fileName = "NewFile";
        try {
            String[] extNames = getFileNameAndExstions(urlString);
            extension = extNames[1];
            if (extension != null && !extension.isEmpty()) {
                fileName += ("." + extension);
            }
        } catch (Exception e) {
        }
        return fileName;
    }

    /**
     * Tries name_(2).ext, then name_(3).ext and so on, until no file of that name exists in the
     * folder, stopping after name_(99).ext. If clip.mp4 and clip_(2).mp4 both exist, the result is
     * clip_(3).mp4; a name without an extension gets no dot, as in clip_(2).
     */
    private static String createUniqueFileName(File targetFile, String originalFileName, String _fileName, String _downloadingFolder) {
        String[] validFileNameAndExtArray = getFileNameAndExstions(originalFileName);
        int index = 2;
        while (targetFile.exists() && index < 100) {
            String name = validFileNameAndExtArray[0];
            String ext = validFileNameAndExtArray[1];
            StringBuilder builder = new StringBuilder();
            builder.append(name);
            builder.append("_(" + index + ")");
            if (ext != null && !ext.isEmpty()) {
                builder.append(".");
                builder.append(ext);
            }
            _fileName = builder.toString();
            targetFile = new File(_downloadingFolder + "/" + _fileName);
            index = index + 1;
        }
        return _fileName;
    }

    /**
     * Splits at the last dot that has at least one non-dot character after it: a.b.mp4 gives a.b
     * and mp4. Both name and name. come back whole with an empty extension, and a null name is
     * caught and returns null with an empty extension.
     */
    public static String[] getFileNameAndExstions(String fileName) {

        try {
            final String[] fileNameArray = fileName.split("\\.(?=[^\\.]+$)");
            if (fileNameArray.length > 1) {
                return fileNameArray;
            }
        } catch (Exception e) {
        }
        return new String[]{fileName, ""};
    }

    public static String getFileName(String urlString, String fileTitle) {
        if (fileTitle != null) {
            try {
                fileTitle = URLDecoder.decode(fileTitle, "UTF-8");
            } catch (Exception e) {
                // a title that cannot be decoded is ignored
                fileTitle = null;
            }
        }
        String videoDefaultName = "Video File";
        String fileName = videoDefaultName;
        try {
            if (urlString.equals("")) {
                return videoDefaultName;
            }
            // the name ends at the query if the query comes after the last slash,
            // else at the end of the url
            int index = urlString.lastIndexOf("/");
            if (index > 0) {
                int queryStartIndex = urlString.lastIndexOf("?");
                int endIndex = urlString.length();
                if (queryStartIndex >= index) {
                    endIndex = queryStartIndex;
                }
                fileName = urlString.substring(index + 1, endIndex);

                try {
                    // Percent escapes in the segment are decoded; a malformed escape throws, and
                    // the raw text is kept.
                    fileName = URLDecoder.decode(fileName, "UTF-8");
                } catch (Exception e) {
                }
                String titledFileName = null;
                if (fileTitle != null && !fileTitle.isEmpty()) {
                    try {
                        fileTitle = getProperFileNameFromTitle(fileTitle);
                        // The title is capped at 50 characters only after being cut at its first
                        // disallowed character.
                        if (fileTitle.length() > 50) {
                            fileTitle = fileTitle.substring(0, 50);
                        }
                        if (!fileTitle.isEmpty()) {
                            String[] fileNameAndExts = getFileNameAndExstions(fileName);

                            String prop_name = "";
                            // Only a segment with an extension gets a titled name; a bare segment
                            // such as watch leaves titledFileName null and goes to
                            // Utility.getProperVideoFileName.
                            if (fileNameAndExts.length > 1) {
                                prop_name = getProperFileName(fileNameAndExts[0]);
                                // A base holding & or = comes back empty, so the title stands
                                // alone: a=1.mp4 with the title Cat gives Cat.mp4.
                                if (prop_name.isEmpty()) {
                                    titledFileName = fileTitle;
                                    // The segment's own extension is kept only when
                                    // Utility.isProperVideoExtenstion accepts it; otherwise mp4 is
                                    // forced.
                                    if (fileNameAndExts[1] != null && !fileNameAndExts[1].isEmpty() && Utility.isProperVideoExtenstion(fileNameAndExts[1])) {
                                        titledFileName = (titledFileName + "." + fileNameAndExts[1]);
                                    } else {
                                        titledFileName = (titledFileName + ".mp4");
                                    }
                                } else {
                                    titledFileName = (fileTitle + "-" + prop_name);
                                    if (fileNameAndExts[1] != null && !fileNameAndExts[1].isEmpty() && Utility.isProperVideoExtenstion(fileNameAndExts[1])) {
                                        titledFileName = (titledFileName + "." + fileNameAndExts[1]);
                                    } else {
                                        titledFileName = (titledFileName + ".mp4");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        titledFileName = null;
                    }
                }
                if (titledFileName != null) {
                    fileName = titledFileName;
                } else {
                    fileName = Utility.getProperVideoFileName(fileName);
                }
            }
        } catch (Exception e) {
            return videoDefaultName;
        }

        return fileName;
    }

    /*
        keeps the first run of characters that are allowed in a title
     */
    private static String getProperFileNameFromTitle(String _fileTitle) {
        try {
            // Hello: World gives Hello, and (Demo) gives Demo, since spaces are allowed but the
            // listed punctuation ends a run. A title made wholly of listed characters has no match
            // and is returned unchanged.
            String regex = "([^,.`!@#$%^&*()+={}|/?<>:;'\"]+)";
            final Pattern pattern = Pattern.compile(regex);
            final Matcher matcher = pattern.matcher(_fileTitle);
            while (matcher.find()) {
                _fileTitle = matcher.group(1);
                break;
            }
        } catch (Exception e) {
        }
        return _fileTitle;
    }

    private static String getProperFileName(String _fileName) {
        // Getting an empty string back is how getFileName knows to use the title alone.
        if (_fileName.contains("&") || _fileName.contains("=")) {
            return "";
        } else if (_fileName.contains(".")) {
            int index = _fileName.indexOf(".");
            // cut at the first dot, at most 10 times
            int replacementCount = 0;
            // The first substring already drops everything from the first dot on, so v1.2.3
            // becomes v and the loop ends on its next check.
            while (index > -1 && replacementCount < 10) {
                _fileName = _fileName.substring(0, index);
                index = _fileName.indexOf(".");
                replacementCount++;
            }
        }
        return _fileName;
    }

    // returns true if the url substring contains invalid characters
    public static boolean hasInvalidUrlCharacters(String str) {
        try {
            // The class holds square brackets, curly braces and the single quote; a null string
            // throws inside the try and yields false.
            final String regex = "[\\[\\]{}\'\']+";
            final Pattern pattern = Pattern.compile(regex);
            final Matcher matcher = pattern.matcher(str);

            if (matcher.find()) { // contains invalid characters
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Downloads the byte range from startIndex to endIndex, with both ends included as HTTP Range
     * defines them, into the same offsets of the file.
     */
    public static void downloadNetworkData(String urlString, long startIndex, long endIndex, String folderPath, String fileName, DownloadFileData _downloadFileData, DownloadFileBlock downloadingBlock) throws IOException {

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String webUrl = _downloadFileData.getWebPageUrl();
        if (webUrl != null) {
            connection.setRequestProperty("Referer", webUrl);
        }
        //Set header for segmented Download
        connection.setRequestProperty("Range", "bytes=" + startIndex + "-" + endIndex);

        connection.setConnectTimeout(CONN_TIMEOUT);
        connection.setReadTimeout(CONN_TIMEOUT);
        // Any status other than 206, including a 200 carrying the whole body, throws before the
        // file is opened, so no bytes land at the wrong offset.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            throw new RangeRequestIgnoredException();
        }
        RandomAccessFile output = new RandomAccessFile(folderPath + "/" + fileName, "rw");
        // Seeking to startIndex puts each block at its own offset in the file that
        // createNewRandomAccessFile preallocated.
        output.seek(startIndex);
        InputStream stream = new BufferedInputStream(connection.getInputStream());
        byte[] byteArray = new byte[512];
        // Bytes counted on an earlier attempt are taken back from the file's total and the block
        // restarts at zero, so a retry does not count them twice.
        if (downloadingBlock.mDownloadedSize > 0) { // if this block is attempted second or later times
            _downloadFileData.subtractProgess(downloadingBlock.mDownloadedSize);
            downloadingBlock.mDownloadedSize = 0;
        }
        // startIndex moves forward by each read, so the loop stops once it passes endIndex: a
        // range from 0 to 524287 stops at 524288, after one full BLOCK_SIZE block.
        while (startIndex <= endIndex) {
            // If the download was deleted, the method closes the file and stream and returns
            // without removing the block or saving state.
            if (_downloadFileData.isDeleted()) {
                output.close();
                stream.close();
                return;
            }
            int bytesRead = stream.read(byteArray, 0, 512);
            if (bytesRead == -1) {
                break;
            }
            startIndex += bytesRead;
            output.write(byteArray, 0, bytesRead);
            // Each chunk is added both to the file's total and to this block's own count; these
            // are the counts undone above on a retry.
            _downloadFileData.notifyProgress(bytesRead, false);
            downloadingBlock.setProgress(bytesRead);

        }
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A stream that ended before the block's last byte leaves the block to be fetched again
        if (startIndex <= endIndex) {
            throw new IOException("Stream ended before byte " + endIndex);
        }
        // Only a fully read block reaches these two steps, so an early stream end or a deletion
        // leaves the block in the DownloadFileData and saves nothing.
        _downloadFileData.removeDownloading(downloadingBlock);
        storeObjectInDB(_downloadFileData);

    }


    /**
     * Saves the record through DownloadSQLiteUtility on the shared writable database; any
     * exception is swallowed, so a failed save goes unnoticed and the download carries on.
     */
    public static void storeObjectInDB(DownloadFileData _downloadFileData) {
        try {
            SQLiteDatabase database = DownloadDataSqliteHelper.getInstance().getWritableDatabase();
            DownloadSQLiteUtility.insertObjectToDB(_downloadFileData, database);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the page as Referer and returns getContentLength, which is -1 when the server gives no
     * length or the length exceeds Integer.MAX_VALUE. The body is never read.
     */
    public static long getHeaderInfo(String urlString, String webPage) throws IOException {
        long size = 0;

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (webPage != null) {
            connection.setRequestProperty("Referer", webPage);
        }
        size = connection.getContentLength();
        connection.disconnect();
        return size;
    }

    /**
     * Writes the string's bytes, encoded in the platform default charset, starting at startIndex.
     * endIndex is checked only before each 512-byte chunk, so with start 0, end 600 and a
     * 1000-byte string, both reads run and all 1000 bytes are written.
     */
    public static void writeDataToFile(String folderPath, String fileName, long startIndex, long endIndex, String contains) throws IOException {

        RandomAccessFile output = new RandomAccessFile(folderPath + "/" + fileName, "rw");

        output.seek(startIndex);
        ByteArrayInputStream stream = new ByteArrayInputStream(contains.getBytes());
        byte[] byteArray = new byte[512];
        while (startIndex < endIndex) {
            int bytesRead = stream.read(byteArray, 0, byteArray.length);
            if (bytesRead == -1) {
                break;
            }

            startIndex += bytesRead;
            output.write(byteArray, 0, bytesRead);

        }
        output.close();
        stream.close();
    }

    /**
     * Decodes each 512-byte chunk with the platform default charset and joins the results; any
     * IOException returns null, and the finally block closes the stream on both paths.
     */
    public static String downloadHTMLFile(String urlString) {
        InputStream stream = null;
        try {
            URL url = new URL(urlString);
            stream = url.openStream();
            DataInputStream input = new DataInputStream(new BufferedInputStream(stream));
            byte[] buffer = new byte[512];
            StringBuffer htmlBuffer = new StringBuffer();
            int bytesRead;
            while ((bytesRead = input.read(buffer, 0, buffer.length)) > 0) {
                String line = new String(buffer, 0, bytesRead);
                htmlBuffer.append(line);
            }
            return htmlBuffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e2) {
                }
            }
        }
        return null;
    }

    /**
     * Callers get null, not an exception, when the request fails, the status is not 200 or the
     * body is empty.
     */
    public static byte[] getDataFromServer(String urlString) {
        byte[] bytes = null;
        try {
            bytes = getByteDataFromServer(urlString);
            if (bytes != null) {
                return bytes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void cacheFile(String url, byte[] data, String folderName) {
        // The cache key is the URL's hashCode in decimal and can be negative, for example
        // -1234567; getFileData rebuilds the same name to read the entry back.
        String fileName = "" + url.hashCode();
        String path = getCacheFilePath(fileName, StatusViewerApplication.getContext(), folderName);
        // A null data array writes nothing, and write errors are swallowed.
        if (path != null && data != null) {
            try {
                FileOutputStream fos = new FileOutputStream(path);
                fos.write(data);
                fos.flush();
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only a 200 response with at least one byte returns data; any other status, or an empty body,
     * returns null. I/O errors propagate to the caller, and a body marked Content-Encoding gzip is
     * unpacked through GZIPInputStream.
     */
    public static byte[] getByteDataFromServer(String urlString) throws IOException {
        byte[] bytes = null;
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(APP_ENGINE_DATA_TIME_OUT);
        connection.setReadTimeout(APP_ENGINE_DATA_TIME_OUT);

        //Check if server response is a Gzipped
        String encoding = connection.getContentEncoding();

        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = connection.getInputStream();
            if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int bytesRead = 0;
            byte[] byteArray = new byte[1024];

            // A read returning 0 just loops again; only -1 ends the stream.
            while (true) {
                bytesRead = inputStream.read(byteArray);
                if (bytesRead > 0) {
                    buffer.write(byteArray, 0, bytesRead);
                }
                if (bytesRead < 0) {
                    break;
                }
            }
            bytes = buffer.toByteArray();
            inputStream.close();
            buffer.close();
            connection.disconnect();
            if (bytes != null && bytes.length > 0) {
                return bytes;
            }
        }
        return null;
    }

    /**
     * Builds cacheDir/folerName/fileName and creates that one folder level if it is missing; the
     * file itself is not created.
     */
    public static String getCacheFilePath(String fileName, Context context, String folerName) {
        String parentFolderPath = context.getCacheDir().getPath() + "/" + folerName;
        File parentFolder = new File(parentFolderPath);
        parentFolder.mkdir();

        return parentFolder.getPath() + "/" + fileName;
    }

    /**
     * Reads the entry that cacheFile wrote for the same URL and folder; a missing file, an empty
     * file or any error gives null.
     */
    public static byte[] getFileData(String url, String folderName) {
        try {
            String fileName = "" + url.hashCode();
            String path = getCacheFilePath(fileName, StatusViewerApplication.getContext(), folderName);
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    byte[] bytes = readDataFrom(file);
                    if (bytes != null) {
                        return bytes;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads the file in 1024-byte chunks; an empty file or any exception returns null rather than
     * an empty array.
     */
    public static byte[] readDataFrom(File file) {
        FileInputStream inputtStream = null;
        try {
            inputtStream = new FileInputStream(file);
            int byteRead = 0;
            byte[] byteArray = new byte[1024];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            while (true) {
                byteRead = inputtStream.read(byteArray);
                if (byteRead > -1) {
                    buffer.write(byteArray, 0, byteRead);
                } else {
                    break;
                }
            }
            byte[] bytes = buffer.toByteArray();
            inputtStream.close();
            buffer.close();
            if (bytes != null && bytes.length > 0) {
                return bytes;
            }
        } catch (Exception ex) {
            if (inputtStream != null) {
                try {
                    inputtStream.close();
                } catch (Exception ex2) {
                }
            }
        }
        return null;
    }

    /**
     * A network that is still connecting counts as online; a missing ConnectivityManager or no
     * active network gives false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connMgr != null) {
            networkInfo = connMgr.getActiveNetworkInfo();
        }

        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * JPEG at quality 70 keeps no alpha channel, so transparent areas lose their transparency.
     */
    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return stream.toByteArray();
    }

}
