// Stand-in for Google Mobile Ads' AdRequest, written for this project; not the vendor's code.
// A request carries nothing: the stand-in loaders never fetch an ad.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
