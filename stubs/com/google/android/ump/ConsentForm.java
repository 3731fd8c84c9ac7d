package com.google.android.ump;

/**
 * Stand-in for Google's User Messaging Platform, which is not served here: the consent form's
 * dismissal listener.
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
