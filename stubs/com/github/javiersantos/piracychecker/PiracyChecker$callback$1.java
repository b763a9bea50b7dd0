package com.github.javiersantos.piracychecker;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;

/**
 * Stand-in for PiracyChecker's allow callback (its field l): a is the callback whose a() allows.
 */
public final class PiracyChecker$callback$1 {

    public final PiracyCheckerCallback a;

    public PiracyChecker$callback$1(PiracyCheckerCallback callback) {
        this.a = callback;
    }
}
