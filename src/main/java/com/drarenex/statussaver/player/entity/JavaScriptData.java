/*
 * Keeps the raw text handed to parse so getJavaScriptdata can return it later; parse stores it and
 * always returns false.
 */
package com.drarenex.statussaver.player.entity;

import com.drarenex.statussaver.volley.IVideoMeta;

public class JavaScriptData implements IVideoMeta {
    private String mJavaScriptdata;

    public JavaScriptData(){

    }

    public String getJavaScriptdata(){
        return mJavaScriptdata;
    }

    @Override
    public boolean parse(String javascriptData) {
        mJavaScriptdata = javascriptData;
        return false;
    }
}
