/*
 * Sets up app-wide access to a private preferences file and to string resources, and builds
 * ExoPlayer data source factories that read media over HTTP through a cache kept in app storage.
 * onCreate stores the application in a static context and picks a default user agent; every static
 * helper depends on that context being set first. A media factory is built in layers: an HTTP
 * factory (OkHttp or the default one), wrapped in a DefaultDataSourceFactory, wrapped in a cache
 * factory over a single lazily created SimpleCache. For OkHttp, buildClientWithHeaders sets TLS
 * from the platform trust store and adds an interceptor that copies the Bundle's entries onto each
 * request as headers.
 */
package com.drarenex.statussaver;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.drarenex.statussaver.browser.UserAgentUtility;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.tls.OkHostnameVerifier;

public class StatusViewerApplication extends Application {

    /**
     * Name of the one preferences file that every static pref helper below reads and writes.
     */
    private static final String DEFAULT_PREF_NAME = "DEFAULT_PREF_NAME";

    private String mUserAgent;


    /**
     * Set only in onCreate, so the static helpers fail with a null context if they are called
     * before the application has been created.
     */
    private static Context smContext;

    private DownloadManager downloadManager;
    private File downloadDirectory;
    private Cache downloadCache;

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after this sees the new value.
     */
    public static void storeInDefaultPref(String param, String value) {
        getDefaultPref().edit().putString(param, value).apply();
    }

    public static SharedPreferences getDefaultPref() {
        return smContext.getSharedPreferences(DEFAULT_PREF_NAME, MODE_PRIVATE);
    }

    public static String getStringPref(String param) {
        return getDefaultPref().getString(param, "");
    }

    public static String getStringPref(String param, String defValue) {
        return getDefaultPref().getString(param, defValue);
    }

    /**
     * SharedPreferences.getInt throws ClassCastException if the key was stored with another type,
     * for example through storeInDefaultPref.
     */
    public static int getIntPref(String param, int defValue) {
        return getDefaultPref().getInt(param, defValue);
    }

    public static void setIntPref(String param, int value) {
        getDefaultPref().edit().putInt(param, value).apply();
    }

    public static String getStringRes(int id) {
        return getContext().getResources().getString(id);
    }

    public static Context getContext() {
        return smContext;
    }

    public static void removePrefValue(String key) {
        getDefaultPref().edit().remove(key).apply();
    }


    /**
     * StatusViewerApplication inits
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so code that runs later in startup can use the static
        // helpers.
        smContext = this;
        // Device default user agent, used whenever a request Bundle supplies none.
        mUserAgent = UserAgentUtility.getDeviceDefault(this);
    }

    /**
     * Returns a {@link DataSource.Factory}.
     */
    public DataSource.Factory buildDataSourceFactory(boolean useOkHttp) {
        // DefaultDataSourceFactory sends http(s) URIs to the HTTP factory and handles local URI
        // schemes itself; the result is then read through the download cache.
        DefaultDataSourceFactory upstreamFactory =
                new DefaultDataSourceFactory(this, buildHttpDataSourceFactory(useOkHttp));
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
    }


    public DataSource.Factory buildDataSourceFactory(boolean useOkHttp, Bundle bundle) {
        DefaultDataSourceFactory upstreamFactory =
                new DefaultDataSourceFactory(this, buildHttpDataSourceFactory(useOkHttp, bundle));
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
    }

    private DataSource.Factory buildHttpDataSourceFactory(boolean isOkHttpSource,
                                                          Bundle bundle) {
        // A user agent from the Bundle takes priority; otherwise the default from onCreate is
        // used.
        String userAgent = UserAgentUtility.getUserAgent(bundle);
        if (userAgent == null) userAgent = mUserAgent;

        if (isOkHttpSource) {
            // On this path the Bundle's entries reach requests through the client's interceptor,
            // and the factory is given mUserAgent rather than the resolved userAgent.
            return new OkHttpDataSourceFactory(buildClientWithHeaders(new OkHttpClient(), bundle), mUserAgent);
        } else {
            // The final true allows redirects between http and https.
            DefaultHttpDataSourceFactory defaultHttpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent,
                    DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                    DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                    true);
            // Every Bundle key except User-Agent (any letter case) becomes a default request
            // property; the user agent is already set through the constructor.
            Set<String> keySet = bundle.keySet();
            for (String key : keySet) {
                if (!key.equalsIgnoreCase("User-Agent"))
                    defaultHttpDataSourceFactory.getDefaultRequestProperties().set(key, bundle.getString(key));
            }
            return defaultHttpDataSourceFactory;
        }
    }

    /**
     * Returns a {@link HttpDataSource.Factory}.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory(boolean isOkHttpSource) {
        if (isOkHttpSource) {
            return new OkHttpDataSourceFactory(buildClientWithHeaders(new OkHttpClient(), null), mUserAgent);
        } else {
            return new DefaultHttpDataSourceFactory(mUserAgent, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                    DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                    true);
        }
    }


    public boolean useExtensionRenderers() {
        return false;
    }

    /**
     * Synchronized so concurrent callers share one SimpleCache for the folder; NoOpCacheEvictor
     * never removes entries, so the folder is not trimmed here.
     */
    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor());
        }
        return downloadCache;
    }

    private File getDownloadDirectory() {
        // getExternalFilesDir returns null when external storage is not available, in which case
        // internal app storage is used.
        if (downloadDirectory == null) {
            downloadDirectory = getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = getFilesDir();
            }
        }
        return downloadDirectory;
    }


    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
    private static final String DOWNLOAD_ACTION_FILE = "actions";
    private static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";
    private static final int MAX_SIMULTANEOUS_DOWNLOADS = 2;

    /**
     * The write sink factory is null, so this factory only reads what is already cached and writes
     * nothing; FLAG_IGNORE_CACHE_ON_ERROR makes a failed cache read fall back to the upstream
     * source.
     */
    private static CacheDataSourceFactory buildReadOnlyCacheDataSource(DefaultDataSourceFactory upstreamFactory, Cache cache) {
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                new FileDataSourceFactory(), /* cacheWriteDataSinkFactory= */
                null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                null);
    }

    /**
     *
     * @param client         Might be an existing client you want to configure with SSL
     * @param headers        headers added to every request, may be null
     */
    public OkHttpClient buildClientWithHeaders(OkHttpClient client,
                                          Bundle headers) {


        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] platformTrust = trustManagerFactory.getTrustManagers();

            SSLSocketFactory socketFactory = null;

            try {
                // If the context cannot be created or initialized, socketFactory stays null and
                // the builder keeps the passed client's own socket factory.
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, platformTrust, new java.security.SecureRandom());
                socketFactory = sslContext.getSocketFactory();
            } catch (NoSuchAlgorithmException | KeyManagementException ignored) {
            }

            OkHttpClient.Builder builder = client.newBuilder();

            if (socketFactory != null)
                builder.sslSocketFactory(socketFactory, (X509TrustManager) platformTrust[0]);

            // Hands each hostname check to OkHttp's standard verifier.
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });

            // The interceptor reads the Bundle on every request, so entries added to it later also
            // apply; header() replaces any header of the same name.
            builder.addInterceptor(chain -> {
                Request.Builder builderChain = chain.request().newBuilder();
                Set<String> keySet = null;
                if (headers != null)
                    keySet = headers.keySet();
                if (headers != null && keySet != null) {
                    for (String key : keySet) {

                        String value = headers.getString(key);

                        // Bundle.getString returns null for entries that are not strings, so those
                        // entries are skipped.
                        if (value != null)
                            builderChain.header(key, value);
                    }
                }

                return chain.proceed(builderChain.build());
            });

            return builder.build();
        } catch (Exception | Error e) {
            // On any failure a new default client is returned, without the Bundle headers or the
            // settings of the client that was passed in.
            return new OkHttpClient();
        }
    }


}
