/*
 * Stand-in for BlurView's RenderEffect blur algorithm (API 31 and up).
 */
package eightbitlab.com.blurview;

public final class RenderEffectBlur implements BlurAlgorithm {
}
