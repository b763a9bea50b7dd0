/*
 * Base screen whose class initialisation loads the fmod, fmodstudio and native-lib native
 * libraries, in that order, before any subclass runs.
 */
package app.obd;

import ui.BaseActivity;

public abstract class NativeAudioBase extends BaseActivity {
    public static final int DEFAULT_MODE;


    static {
        DEFAULT_MODE = 0;
        System.loadLibrary("fmod");
        System.loadLibrary("fmodstudio");
        System.loadLibrary("native-lib");
    }


}
