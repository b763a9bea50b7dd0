package com.github.javiersantos.piracychecker.enums;

/**
 * Stand-in for PiracyChecker's pirate app report; the callers only pass null.
 */
public final class PirateApp {

    private PirateApp() {
    }
}
