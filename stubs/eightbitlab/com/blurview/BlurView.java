/*
 * Stand-in for the BlurView library (eightbitlab.com.blurview): a plain view that blurs nothing.
 * Field d is its blur controller (a no-op one until y2.d_2 is installed), e its overlay colour.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    public BlurController d = new BlurController() {
        @Override
        public void destroy() {
        }

        @Override
        public void g() {
        }
    };
    public int e;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
