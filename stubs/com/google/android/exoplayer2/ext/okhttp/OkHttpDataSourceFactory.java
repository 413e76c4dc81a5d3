// Stand-in for ExoPlayer's extension-okhttp OkHttpDataSourceFactory (the extension is not served),
// written for this project; not the vendor's code.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import okhttp3.Call;

/**
 * Makes OkHttpDataSources that send their requests through the given OkHttp client, with the given
 * User-Agent and the factory's default request properties.
 */
public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    private final Call.Factory mCallFactory;
    private final String mUserAgent;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        mCallFactory = callFactory;
        mUserAgent = userAgent;
    }

    @Override
    protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new OkHttpDataSource(mCallFactory, mUserAgent, defaultRequestProperties);
    }
}
