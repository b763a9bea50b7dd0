package com.github.javiersantos.piracychecker.enums;

/**
 * Stand-in for PiracyChecker's reasons for refusing.
 */
public enum PiracyCheckerError {
    /**
     * The library's enum has more reasons than these three.
     */
    NOT_LICENSED,
    SIGNATURE_NOT_VALID,
    INVALID_INSTALLER_ID
}
