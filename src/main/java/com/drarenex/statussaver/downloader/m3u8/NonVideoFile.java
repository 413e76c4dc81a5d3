/*
 * IWebVideoSizeData result with no data: size -1, empty content type, and null server file name
 * and size text.
 */
package com.drarenex.statussaver.downloader.m3u8;

public class NonVideoFile implements IWebVideoSizeData {
    @Override
    public long getSize() {
        return -1;
    }

    @Override
    public String getContentType() {
        return "";
    }

    @Override
    public String getServerFileName() {
        return null;
    }

    @Override
    public String getStrSize() {
        return null;
    }
}
