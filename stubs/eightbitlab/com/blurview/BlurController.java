/*
 * Stand-in for BlurView's blur controller: destroy() ends it, g() turns the blur off.
 */
package eightbitlab.com.blurview;

public interface BlurController {
    void destroy();

    void g();
}
