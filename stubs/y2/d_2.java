/*
 * Stand-in for BlurView's controller that blurs what the root view group draws behind the blur
 * view. It blurs nothing; it keeps what it is given: the frame clear drawable (p), the blur radius
 * (d), and whether it is on.
 */
package y2;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import eightbitlab.com.blurview.BlurAlgorithm;
import eightbitlab.com.blurview.BlurController;
import eightbitlab.com.blurview.BlurView;

public final class d_2 implements BlurController {
    public final BlurView blurView;
    public final ViewGroup root;
    public final int overlayColor;
    public final BlurAlgorithm algorithm;
    public Drawable p;
    public float d;
    public boolean enabled = true;

    public d_2(BlurView blurView, ViewGroup root, int overlayColor, BlurAlgorithm algorithm) {
        this.blurView = blurView;
        this.root = root;
        this.overlayColor = overlayColor;
        this.algorithm = algorithm;
    }

    @Override
    public void destroy() {
        enabled = false;
    }

    @Override
    public void g() {
        enabled = false;
    }
}
