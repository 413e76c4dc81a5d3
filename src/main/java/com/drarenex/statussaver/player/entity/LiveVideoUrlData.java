/*
 * Carries the settings for one live video source: a key-value map read by the parsers through
 * getValue, request headers, token request headers and player headers. The constructor turns four
 * ad settings into integers once, so later putKeyValue calls don't change them.
 */
package com.drarenex.statussaver.player.entity;

import android.os.Bundle;
import android.text.TextUtils;

import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;

import java.util.HashMap;

public class LiveVideoUrlData {

    private final HashMap<String,String> tokenHeaders;
    private final Bundle playerHeader;
    private HashMap<String,String> header;
    private HashMap<String,String> keyValue;
    private int mAdmobAdType;
    private int mAdmobAdPosition;
    private int mAdmobRewaredAdDelay;
    private int mAdmobBannerAdDelay;

    public LiveVideoUrlData(HashMap<String,String> keyValue, HashMap<String,String> header, HashMap<String,String> tokenHeaders,Bundle playerHeader){
        this.header = header;
        this.keyValue = keyValue;
        this.tokenHeaders = tokenHeaders;
        this.playerHeader = playerHeader;

        // With a null key-value map, the four ad fields keep Java's default of 0 rather than the
        // -1 passed to the parser.
        if(keyValue != null){
            mAdmobAdType = LiveVideoPlayerUrlUtility.parseInteger(keyValue.get("adm-typ"),-1);
            mAdmobAdPosition = LiveVideoPlayerUrlUtility.parseInteger(keyValue.get("adm-pos"),-1);
            mAdmobRewaredAdDelay = LiveVideoPlayerUrlUtility.parseInteger(keyValue.get("adm-rwd-dly"),-1);
            mAdmobBannerAdDelay = LiveVideoPlayerUrlUtility.parseInteger(keyValue.get("adm-ban-dly"),-1);
        }

    }

    /**
     * Null or empty keys and values are ignored silently, and an existing key is overwritten.
     */
    public void putHeader(String key,String value){
        if(key != null && value != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
            header.put(key,value);
    }

    public void putKeyValue(String key,String value){
        if(key != null && value != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
            keyValue.put(key,value);
    }

    /**
     * These getters return the stored maps themselves, so changes made through them change this
     * object.
     */
    public HashMap<String,String> getHeader(){
        return header;
    }

    public HashMap<String,String> getKeyValue(){
        return keyValue;
    }

    public HashMap<String,String> getTokenHeaders(){
        return tokenHeaders;
    }

    /**
     * Returns null when the map or the key is null, and also when the key is absent; callers treat
     * null as "not configured".
     */
    public String getValue(String key){
        return keyValue == null || key == null ? null : keyValue.get(key);
    }

    public Bundle getPlayerHeader() {
        return playerHeader;
    }

    public int getAdmobAdPosition(){
        return mAdmobAdPosition;
    }

    public int getAdmobAdType(){
        return mAdmobAdType;
    }

    public int getAdmobRewaredAdDelay(){
        return mAdmobRewaredAdDelay;
    }

    public int getAdmobBannerAdDelay(){
        return mAdmobBannerAdDelay;
    }
}
