/*
 * Stand-in for the BlurView library (eightbitlab.com.blurview): a plain view that blurs nothing.
 * blurController is its blur controller (a no-op one until a PreDrawBlurController is installed).
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    public BlurController blurController = new BlurController() {
        @Override
        public void destroy() {
        }

        @Override
        public void setBlurEnabled(boolean enabled) {
        }
    };
    public int overlayColor;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
