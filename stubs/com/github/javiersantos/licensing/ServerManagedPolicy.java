package com.github.javiersantos.licensing;

/**
 * Stand-in for the licensing library's policy: the licence state read from its preferences, and
 * the server's last answer (f) with its time (e), which LibraryChecker records.
 */
public final class ServerManagedPolicy {

    /** Validity timestamp. */
    public long a;
    /** Retry until. */
    public long b;
    /** Max retries. */
    public long c;
    /** Retry count. */
    public long d;
    /** Time of the last answer. */
    public long e;
    /** The last answer. */
    public int f;
    /** The preferences it is read from. */
    public PreferenceObfuscator g;
}
