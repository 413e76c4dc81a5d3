// Stand-in for Google Mobile Ads' AdError, written for this project; not the vendor's code.
// It only carries the error that the stand-in loaders report.
package com.google.android.gms.ads;

public class AdError {

    private final int mCode;
    private final String mMessage;
    private final String mDomain;

    public AdError(int code, String message, String domain) {
        mCode = code;
        mMessage = message;
        mDomain = domain;
    }

    @Override
    public String toString() {
        // Plain text here, unlike the SDK's AdError, whose toString gives JSON.
        return mDomain + " " + mCode + ": " + mMessage;
    }
}
