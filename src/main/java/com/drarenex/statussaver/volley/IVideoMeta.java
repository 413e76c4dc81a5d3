package com.drarenex.statussaver.volley;

/**
 * A response body parser handed to Utility.sendGetRequest. parse() receives the body text and
 * keeps what it finds in the implementing object, which is then passed to the response listener.
 * Callers do not use the returned value.
 */
public interface IVideoMeta {
    boolean parse(String response);
}
