/*
 * Stand-in for FMOD's Java part (org.fmod.FMOD): the sound library holds the app's context while
 * it runs. init hands it over and close lets it go; the native side is stubs/native.
 */
package org.fmod;

import android.content.Context;

public final class FMOD {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void close() {
        context = null;
    }
}
