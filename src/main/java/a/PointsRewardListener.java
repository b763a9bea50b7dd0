/*
 * Handles the reward callback by computing one capped total and giving that same value to both the
 * saved preference and the session state.
 */
package a;

import com.google.android.gms.ads.OnUserEarnedRewardListener;

import app.obd.ObdSessionState;
import settings.AppSettings;

/**
 * The lite edition's reward for a watched ad: 10 more points, up to 100, saved under
 * key_my_car_points.
 */
public final class PointsRewardListener implements OnUserEarnedRewardListener {

    public final int points;

    public PointsRewardListener(int points) {
        this.points = points;
    }

    @Override
    public void onUserEarnedReward() {
        // With points 95 the sum 105 is capped to 100.
        int earned = Math.min(points + 10, 100);
        AppSettings.editor.putInt("key_my_car_points", earned);
        AppSettings.editor.apply();
        ObdSessionState.setPoints(earned);
    }
}
