/*
 * Stand-in for a third-party press-scale button library (not served by any registry): while a view
 * is pressed it scales down, on release it scales back and the click listener runs.
 */
package anim;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public final class ButtonAnimator implements View.OnTouchListener {
    public static final AccelerateDecelerateInterpolator DEFAULT_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    public final View view;
    public float scale = 0.9f;
    public long pressDuration = 50L;
    public long releaseDuration = 125L;
    public TimeInterpolator pressInterpolator = DEFAULT_INTERPOLATOR;
    public TimeInterpolator releaseInterpolator = DEFAULT_INTERPOLATOR;

    @SuppressLint("ClickableViewAccessibility")
    private ButtonAnimator(View view) {
        this.view = view;
        view.setOnTouchListener(this);
    }

    public static ButtonAnimator of(View view) {
        return new ButtonAnimator(view);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The listener runs on release inside the view, or on performClick.
     */
    public void setClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.animate().scaleX(scale).scaleY(scale).setDuration(pressDuration).setInterpolator(pressInterpolator).start();
                return true;
            case MotionEvent.ACTION_UP:
                v.animate().scaleX(1f).scaleY(1f).setDuration(releaseDuration).setInterpolator(releaseInterpolator).start();
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight()) v.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                v.animate().scaleX(1f).scaleY(1f).setDuration(releaseDuration).setInterpolator(releaseInterpolator).start();
                return true;
            default:
                return true;
        }
    }
}
