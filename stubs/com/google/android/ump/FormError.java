// Stand-in for Google UMP's FormError, written for this project; not the vendor's code.
// The consent stand-ins never fail, so none is ever made; callers only pass it on.
package com.google.android.ump;

public class FormError {

    private FormError() {
    }
}
