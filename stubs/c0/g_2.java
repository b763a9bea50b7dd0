/*
 * Stand-in for BlurView's RenderScript blur algorithm (before API 31).
 */
package c0;

import android.content.Context;

import eightbitlab.com.blurview.BlurAlgorithm;

public final class g_2 implements BlurAlgorithm {
    public g_2(Context context) {
    }
}
