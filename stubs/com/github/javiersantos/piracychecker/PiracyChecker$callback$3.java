package com.github.javiersantos.piracychecker;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;

/**
 * Stand-in for PiracyChecker's error callback (its field n): a is the callback whose c() reports.
 */
public final class PiracyChecker$callback$3 {

    public final PiracyCheckerCallback a;

    public PiracyChecker$callback$3(PiracyCheckerCallback callback) {
        this.a = callback;
    }
}
