/*
 * Stand-in for BlurView's RenderScript blur algorithm (before API 31).
 */
package eightbitlab.com.blurview;

import android.content.Context;

public final class RenderScriptBlur implements BlurAlgorithm {
    /**
     * Ignores the context; the library's class creates a RenderScript from it.
     */
    public RenderScriptBlur(Context context) {
    }
}
