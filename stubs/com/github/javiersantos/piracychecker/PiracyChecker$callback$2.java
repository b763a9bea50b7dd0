package com.github.javiersantos.piracychecker;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;

/**
 * Stand-in for PiracyChecker's do-not-allow callback (its field m): a is the callback whose b()
 * refuses.
 */
public final class PiracyChecker$callback$2 {

    public final PiracyCheckerCallback a;

    public PiracyChecker$callback$2(PiracyCheckerCallback callback) {
        this.a = callback;
    }
}
