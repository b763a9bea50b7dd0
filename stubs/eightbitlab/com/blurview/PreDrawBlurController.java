/*
 * Stand-in for BlurView's controller that blurs what the root view group draws behind the blur
 * view. It blurs nothing; it keeps what it is given: the frame clear drawable, the blur radius,
 * and whether the blur is on.
 */
package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

public final class PreDrawBlurController implements BlurController {
    public final BlurView blurView;
    public final ViewGroup rootView;
    public final int overlayColor;
    public final BlurAlgorithm blurAlgorithm;
    public Drawable frameClearDrawable;
    public float blurRadius;
    public boolean blurEnabled = true;

    public PreDrawBlurController(BlurView blurView, ViewGroup rootView, int overlayColor, BlurAlgorithm blurAlgorithm) {
        this.blurView = blurView;
        this.rootView = rootView;
        this.overlayColor = overlayColor;
        this.blurAlgorithm = blurAlgorithm;
    }

    @Override
    public void destroy() {
        blurEnabled = false;
    }

    @Override
    public void setBlurEnabled(boolean enabled) {
        blurEnabled = enabled;
    }
}
