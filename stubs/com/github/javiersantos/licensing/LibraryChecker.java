package com.github.javiersantos.licensing;

import android.content.Context;

import java.security.SecureRandom;

/**
 * Stand-in for the licensing library's checker and the licence server behind it. The server
 * stand-in always refuses: every check is answered "not licensed" and ends in dontAllow. No cached
 * answer of the policy is trusted; each check asks the server.
 */
public final class LibraryChecker {

    /** The server's answers. */
    public static final int LICENSED = 1;
    public static final int NOT_LICENSED = 2;

    /** Makes the nonce of each request. */
    public static final SecureRandom j = new SecureRandom();

    private final Context context;
    private final ServerManagedPolicy policy;

    /** The key would verify the server's signed answer; the server stand-in signs nothing. */
    public LibraryChecker(Context context, ServerManagedPolicy policy, String publicKey) {
        this.context = context;
        this.policy = policy;
    }

    /** Runs a check: asks the server, records its answer in the policy and calls the callback. */
    public void a(LibraryCheckerCallback callback) {
        // This check never leaves the process and never verifies a signature, whereas the
        // library's checker asks the Google Play licensing service.
        int response = request(context.getPackageName(), j.nextInt());
        policy.f = response;
        policy.e = System.currentTimeMillis();
        if (response == LICENSED) {
            callback.allow(response);
        } else {
            callback.dontAllow(response);
        }
    }

    /** The licence server stand-in: whatever the package and nonce, it is not licensed. */
    private static int request(String packageName, int nonce) {
        return NOT_LICENSED;
    }
}
