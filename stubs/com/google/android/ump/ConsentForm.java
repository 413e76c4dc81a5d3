// Stand-in for Google UMP's ConsentForm, written for this project; not the vendor's code.
// Only the dismissal listener is used: no form is ever shown.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {

        /** Receives null when the form ended without error. */
        void onConsentFormDismissed(FormError formError);
    }
}
