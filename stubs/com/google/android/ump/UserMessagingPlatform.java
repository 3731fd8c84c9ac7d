package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google's User Messaging Platform, which is not served here. No consent form can be
 * loaded without its service, so where consent is required the form's listener gets an error,
 * and where it is not, the listener is told the form was dismissed with none.
 */
public class UserMessagingPlatform {
    /** The code of the error the forms report here, where no form can be loaded. */
    private static final int FORM_UNAVAILABLE = 1;

    private static ConsentInformation sConsentInformation;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (sConsentInformation == null) {
            sConsentInformation = new ConsentInformation();
        }
        return sConsentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        dismiss(getConsentInformation(activity), listener);
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        dismiss(getConsentInformation(activity), listener);
    }

    /**
     * Where consent is required, UMP would show its form and call the listener once the user
     * dismisses it; here the listener gets an error at once.
     */
    private static void dismiss(ConsentInformation information,
                                ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(information.isConsentRequired()
                ? new FormError(FORM_UNAVAILABLE, "No consent form can be loaded here") : null);
    }
}
