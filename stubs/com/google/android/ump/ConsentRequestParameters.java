package com.google.android.ump;

/**
 * Stand-in for Google's User Messaging Platform, which is not served here: the parameters of a
 * consent information request.
 */
public class ConsentRequestParameters {
    private final ConsentDebugSettings debugSettings;

    private ConsentRequestParameters(ConsentDebugSettings debugSettings) {
        this.debugSettings = debugSettings;
    }

    ConsentDebugSettings getConsentDebugSettings() {
        return debugSettings;
    }

    /**
     * The UMP builder's other settings, such as the under-age-of-consent tag, are absent here.
     */
    public static class Builder {
        private ConsentDebugSettings debugSettings;

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) {
            debugSettings = settings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(debugSettings);
        }
    }
}
