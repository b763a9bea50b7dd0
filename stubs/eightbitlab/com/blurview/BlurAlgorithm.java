/*
 * Stand-in for BlurView's blur algorithm type (y2.g_2 from API 31, c0.g_2 before).
 */
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
