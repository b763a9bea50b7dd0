package androidx.car.app;

/**
 * Stand-in for the unchecked exception that wraps a failure of the licence checker's encrypted
 * store (androidx.emoji2.text.r_2).
 */
public final class g_2 extends RuntimeException {

    public g_2(Throwable cause) {
        super(cause);
    }
}
