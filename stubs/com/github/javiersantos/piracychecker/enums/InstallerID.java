package com.github.javiersantos.piracychecker.enums;

/**
 * Stand-in for PiracyChecker's accepted installers; g holds the installer package names,
 * '|'-joined.
 */
public enum InstallerID {
    /**
     * Only Google Play here; the library's enum also lists other stores.
     */
    GOOGLE_PLAY("com.android.vending|com.google.android.feedback");

    public final String g;

    InstallerID(String packages) {
        this.g = packages;
    }
}
