package com.github.javiersantos.piracychecker.callbacks;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

/**
 * Stand-in for PiracyChecker's callback: a() allows, b(error, app) does not allow, c(error)
 * reports an error of the check.
 */
public abstract class PiracyCheckerCallback {

    public abstract void a();

    public abstract void b(PiracyCheckerError error, PirateApp app);

    public abstract void c(PiracyCheckerError error);
}
