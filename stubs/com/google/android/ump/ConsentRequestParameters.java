package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's ConsentRequestParameters, built from its Builder,
 * whose field a is the under-age-of-consent tag. The stand-in consent asks for nothing, so the
 * parameters are not kept.
 */
public final class ConsentRequestParameters {

    public ConsentRequestParameters(Builder builder) {
    }

    public static final class Builder {

        public boolean a;
    }
}
