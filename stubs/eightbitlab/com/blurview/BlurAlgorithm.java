/*
 * Stand-in for BlurView's blur algorithm type (RenderEffectBlur from API 31, RenderScriptBlur
 * before).
 */
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
