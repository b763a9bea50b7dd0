/*
 * Stand-in for BlurView's RenderEffect blur algorithm (API 31 and up).
 */
package y2;

import eightbitlab.com.blurview.BlurAlgorithm;

public final class g_2 implements BlurAlgorithm {
}
