// Stand-in for Google UMP's ConsentInformation, written for this project; not the vendor's code.
// In this build consent is never required: ads may always be requested and no privacy options
// form exists.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {

    /**
     * The SDK's enum also has UNKNOWN, which this lacks.
     */
    enum PrivacyOptionsRequirementStatus {
        NOT_REQUIRED,
        REQUIRED
    }

    boolean canRequestAds();

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

    /** Ends in onConsentInfoUpdateSuccess, since there is nothing to ask the user. */
    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener successListener,
                                  OnConsentInfoUpdateFailureListener failureListener);

    interface OnConsentInfoUpdateSuccessListener {

        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {

        void onConsentInfoUpdateFailure(FormError error);
    }
}
