package com.google.android.gms.ads.initialization;

/**
 * Stand-in for Google Mobile Ads' OnInitializationCompleteListener: told when the ads SDK has
 * initialised.
 */
public interface OnInitializationCompleteListener {

    /**
     * Takes no argument here; the SDK's method receives an InitializationStatus.
     */
    void onInitializationComplete();
}
