package com.github.javiersantos.piracychecker;

import com.github.javiersantos.licensing.LibraryCheckerCallback;

/**
 * Stand-in for PiracyChecker's licence check callback: LibraryChecker's answer ends the check of
 * the checker a (allowed: b(true); not allowed: b(false)).
 */
public final class PiracyChecker$verify$1 implements LibraryCheckerCallback {

    public final PiracyChecker a;

    public PiracyChecker$verify$1(PiracyChecker checker) {
        this.a = checker;
    }

    @Override
    public void allow(int reason) {
        a.b(true);
    }

    @Override
    public void dontAllow(int reason) {
        a.b(false);
    }
}
