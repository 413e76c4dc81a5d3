// Stand-in for Google Mobile Ads' LoadAdError, written for this project; not the vendor's code.
// Every load made through the stand-ins ends with one of these.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
