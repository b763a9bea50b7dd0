package com.github.javiersantos.licensing;

/**
 * Stand-in for the licensing library's answer callback (see LibraryChecker).
 */
public interface LibraryCheckerCallback {

    /**
     * The library's callback also declares applicationError; this stub has no such method.
     */
    void allow(int reason);

    void dontAllow(int reason);
}
