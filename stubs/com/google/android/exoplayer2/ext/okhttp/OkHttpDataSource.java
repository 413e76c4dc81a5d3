// Stand-in for ExoPlayer's extension-okhttp OkHttpDataSource (the extension is not served),
// written for this project; not the vendor's code.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpUtil;
import com.google.android.exoplayer2.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An HTTP GET data source over an OkHttp Call.Factory. The requested part of the resource is asked
 * for with a Range header; a server that answers 200 to a ranged request is skipped forward.
 */
public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

    private final Call.Factory mCallFactory;
    private final String mUserAgent;
    private final RequestProperties mDefaultRequestProperties;
    private final RequestProperties mRequestProperties = new RequestProperties();

    private DataSpec mDataSpec;
    private Response mResponse;
    private InputStream mResponseStream;
    private boolean mOpened;
    private long mBytesToRead;
    private long mBytesRead;

    public OkHttpDataSource(Call.Factory callFactory, String userAgent,
                            RequestProperties defaultRequestProperties) {
        super(/* isNetwork= */ true);
        mCallFactory = callFactory;
        mUserAgent = userAgent;
        mDefaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        mDataSpec = dataSpec;
        mBytesRead = 0;
        mBytesToRead = 0;
        transferInitializing(dataSpec);

        Request request = makeRequest(dataSpec);
        ResponseBody body;
        try {
            mResponse = mCallFactory.newCall(request).execute();
            body = mResponse.body();
            mResponseStream = body.byteStream();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect", e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        int responseCode = mResponse.code();
        if (!mResponse.isSuccessful()) {
            Map<String, List<String>> headers = mResponse.headers().toMultimap();
            // A range starting exactly at the end of the resource is an empty read, not an error.
            if (responseCode == HTTP_RANGE_NOT_SATISFIABLE
                    && dataSpec.position == HttpUtil.getDocumentSize(mResponse.header("Content-Range"))) {
                mOpened = true;
                transferStarted(dataSpec);
                return dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : 0;
            }
            byte[] errorBody;
            try {
                errorBody = Util.toByteArray(mResponseStream);
            } catch (IOException e) {
                errorBody = Util.EMPTY_BYTE_ARRAY;
            }
            String responseMessage = mResponse.message();
            closeConnectionQuietly();
            throw new InvalidResponseCodeException(responseCode, responseMessage, headers, dataSpec, errorBody);
        }

        // A 200 answer to a ranged request carries the whole resource from its start.
        long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        if (dataSpec.length != C.LENGTH_UNSET) {
            mBytesToRead = dataSpec.length;
        } else {
            long contentLength = body.contentLength();
            mBytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }

        mOpened = true;
        transferStarted(dataSpec);
        try {
            skipFully(bytesToSkip);
        } catch (IOException e) {
            closeConnectionQuietly();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        return mBytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        if (mBytesToRead != C.LENGTH_UNSET) {
            long bytesRemaining = mBytesToRead - mBytesRead;
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        int read;
        try {
            read = mResponseStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, mDataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        mBytesRead += read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return mResponse == null ? null : Uri.parse(mResponse.request().url().toString());
    }

    @Override
    public int getResponseCode() {
        return mResponse == null ? -1 : mResponse.code();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return mResponse == null ? Collections.emptyMap() : mResponse.headers().toMultimap();
    }

    @Override
    public void close() {
        if (mOpened) {
            mOpened = false;
            transferEnded();
            closeConnectionQuietly();
        }
    }

    @Override
    public void setRequestProperty(String name, String value) {
        mRequestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        mRequestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        mRequestProperties.clear();
    }

    private Request makeRequest(DataSpec dataSpec) throws HttpDataSourceException {
        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        if (url == null) {
            throw new HttpDataSourceException("Malformed URL", dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        // This stub always sends a GET and ignores the DataSpec's HTTP method and body. The
        // extension's OkHttpDataSource builds its request with them.
        Request.Builder builder = new Request.Builder().url(url);
        if (mUserAgent != null) {
            builder.header("User-Agent", mUserAgent);
        }
        // Later sources win: factory defaults, then this source's properties, then the DataSpec's.
        Map<String, String> headers = new HashMap<>();
        if (mDefaultRequestProperties != null) {
            headers.putAll(mDefaultRequestProperties.getSnapshot());
        }
        headers.putAll(mRequestProperties.getSnapshot());
        headers.putAll(dataSpec.httpRequestHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        String rangeHeader = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length);
        if (rangeHeader != null) {
            builder.header("Range", rangeHeader);
        }
        // Without this OkHttp asks for gzip and unpacks it, which breaks byte ranges and lengths.
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            builder.header("Accept-Encoding", "identity");
        }
        return builder.build();
    }

    private void skipFully(long bytesToSkip) throws IOException {
        byte[] skipBuffer = new byte[4096];
        while (bytesToSkip > 0) {
            int read = mResponseStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
            if (read == -1) {
                throw new EOFException();
            }
            bytesToSkip -= read;
        }
    }

    private void closeConnectionQuietly() {
        if (mResponse != null) {
            mResponse.close();
            mResponse = null;
        }
        mResponseStream = null;
    }
}
