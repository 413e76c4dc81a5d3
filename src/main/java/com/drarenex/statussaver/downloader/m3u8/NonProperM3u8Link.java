/*
 * Checked exception with no message, marking a link rejected as M3U8.
 */
package com.drarenex.statussaver.downloader.m3u8;

public class NonProperM3u8Link extends Exception {

    public NonProperM3u8Link() {
    }
}
