/*
 * Drives a frame-by-frame rotation by posting itself again on a shared static handler.
 */
package m;

import android.widget.ImageView;

import com.velnetix.potenzadrive.MainActivity;

/**
 * Spins the licence popup's status image while a check runs: each run turns it a step further
 * and posts the next frame on MainActivity.retryHandler, until clearRetryHandler removes it.
 */
public final class LicenseImageAnimator implements Runnable {
    public final ImageView imageView;
    /**
     * A one-element array, so the angle carries over between frames and the code that made the
     * animator can share it.
     */
    public final int[] angle;
    public final long frameMillis;

    public LicenseImageAnimator(ImageView imageView, int[] angle, long frameMillis) {
        this.imageView = imageView;
        this.angle = angle;
        this.frameMillis = frameMillis;
    }

    @Override
    public void run() {
        // Steps of 6 degrees wrap at 360: 354 becomes 0, so a full turn takes 60 frames.
        angle[0] = (angle[0] + 6) % 360;
        imageView.setRotation(angle[0]);
        // Once the handler is null, this frame is the last one.
        if (MainActivity.retryHandler != null) MainActivity.retryHandler.postDelayed(this, frameMillis);
    }
}
