package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's ConsentRequestParameters, built by its Builder, which
 * takes the under-age-of-consent tag. The stand-in consent asks for nothing, so the parameters
 * are not kept.
 */
public final class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static final class Builder {

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
