/*
 * Stand-in for BlurView's blur controller: destroy() ends it, setBlurEnabled turns the blur on or
 * off.
 */
package eightbitlab.com.blurview;

public interface BlurController {
    void destroy();

    void setBlurEnabled(boolean enabled);
}
