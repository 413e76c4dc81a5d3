package com.drarenex.statussaver.player.entity;

import com.drarenex.statussaver.volley.IVideoMeta;

/**
 * The answer of a load-balance URL: the host (or ip[:port]) of the stream server, as plain text.
 */
public class LoadBalanceData implements IVideoMeta {
    /**
     * The trimmed response, or null when it was empty.
     */
    public String mLoadBalanceAddress;

    public LoadBalanceData() {
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean parse(String response) {
        String address = response != null ? response.trim() : null;
        // A whitespace-only answer counts as none, so callers test for null only.
        mLoadBalanceAddress = address != null && !address.isEmpty() ? address : null;
        return false;
    }
}
