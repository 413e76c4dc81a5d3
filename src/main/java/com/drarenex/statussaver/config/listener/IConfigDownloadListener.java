/*
 * Callback pair that reports whether a configuration download completed or failed.
 */
package com.drarenex.statussaver.config.listener;

public interface IConfigDownloadListener
{
    void onConfigDownloadComplete();
    void onConfigDownloadError();
}
